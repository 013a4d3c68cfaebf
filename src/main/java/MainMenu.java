/*
 * Drives the game's front end as a full-screen canvas: a splash, a carousel main menu, settings,
 * scrolling instructions and a top-five score table, all chosen by the integer state field. run()
 * does the slow work for the current state (loading images and scores, creating or dropping the
 * game screen, sending scores) and re-queues itself through queueRun() while animated states need
 * frames. paint() draws whatever state is current, and keyPressed() changes state and queues the
 * next run. Settings live in record store "A" and scores in "B", and a record in "C" decides
 * whether "continue" is offered. Score names and values sit in two parallel Vectors that every
 * score method keeps index-aligned.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Serves as its own Runnable, both for callSerially and for the score-sending thread, and as a
 * RecordComparator that orders records by their leading int.
 */
final class MainMenu extends Canvas
    implements Runnable, RecordComparator
{

    /**
     * Current screen: 0 load, 1 splash, 2 new game, 3 continue, 4 back from game with save, 6 main
     * menu, 8 settings, 9 instructions, 10 score table, 11 back from game to scores, 12 sending
     * scores, 13 game showing or exiting; run, paint and keyPressed all switch on it.
     */
    static int state;
    /**
     * Position in menuItems shown in the status bar; 0 ("continue") is reachable only while
     * GameMidlet.paused is true, otherwise the carousel wraps between 1 and 5.
     */
    static int menuIndex;
    /**
     * Highlighted settings row, 0 to 3: vibration, music, volume, save; it wraps at both ends.
     */
    private static int settingsIndex;
    private GameMidlet midlet;
    private Image background;
    private Vector menuItems = null;
    /**
     * Arrow bounce state: direction 1 moves the arrow outward one pixel per paint until the offset
     * reaches 3, 2 moves it back to 0, and 0 leaves it still.
     */
    private int leftArrowDir;
    private int leftArrowOffset;
    private int rightArrowDir;
    private int rightArrowOffset;
    /**
     * Two-frame arrow sprite built in run state 0; frame 0 is drawn on the left, frame 1 on the
     * right.
     */
    private static ScrollingImage sprite;
    /**
     * Settings persisted as boolean, int, boolean in record store "A"; the constructor resets them
     * to on, 50 and on.
     */
    static boolean musicOn;
    static int musicVolume;
    static boolean vibrationOn;
    /**
     * Parallel to scoreValues: entry i of each belongs to the same score, and sortScores swaps
     * both together.
     */
    private Vector scoreNames = new Vector();
    private Vector scoreValues = new Vector();
    static String pendingText = "";
    /**
     * Y of the first instruction line; it starts at 5 and moves in steps of lineSpacing, so it
     * stays at 5 - 13k, such as 5, -8 or -21.
     */
    private int textScroll = 5;
    private int lineHeight = 15;
    private int pageCount = 0;
    private int lineSpacing = 13;
    /**
     * 184 / 13 is 14 in integer division, so this starts as 182, the height of the largest whole
     * number of lines in the 184-pixel text area.
     */
    private int linesPerPage = 184 / lineSpacing * lineSpacing;
    /**
     * Set by wrapText: true when the last piece of text fit above textBottom, meaning the end is
     * on screen and scrolling down is blocked.
     */
    private boolean textOverflow = false;
    private int textBottom = 184;
    /**
     * Baseline for status-bar text, which sits in the black strip from y 189 to 204.
     */
    private int statusY = 190;
    /**
     * Height by which each splash band has shrunk; at 25 the bands vanish and run leaves the
     * splash.
     */
    private int splashFrame = 0;
    /**
     * Alternates between 1 and 0 so splashFrame advances on every second paint.
     */
    private int splashTimer = 1;
    /**
     * When true, the next state-6 paint redraws the full background; otherwise only the status bar
     * and arrows are redrawn.
     */
    private boolean repaintNeeded = true;
    /**
     * Guards queueRun so that at most one run waits in the display's serial queue.
     */
    private boolean runQueued = false;

    MainMenu()
    {
        setFullScreenMode(true);
        midlet = GameMidlet.midlet;
        // Both flags mirror whether a saved game exists, which decides if the menu can reach
        // "continue".
        GameMidlet.paused = GameMidlet.running = canLoadGame();
        // Starts on "new game", because index 0 is only valid when a save exists.
        menuIndex = 1;
        settingsIndex = 0;
        menuItems = new Vector();
        menuItems.addElement("continue");
        menuItems.addElement("new game");
        menuItems.addElement("settings");
        menuItems.addElement("instructions");
        menuItems.addElement("top score");
        menuItems.addElement("exit");
        musicOn = true;
        musicVolume = 50;
        vibrationOn = true;
        state = 0;
    }

    /**
     * Reads the first record of store "A" as music flag, volume and vibration flag. If the store
     * is missing or the read fails, vibration is turned on and the store is created; a record
     * holding the current static values is added only when the store is empty, so a later read
     * finds the same layout.
     */
    static void loadSettings()
    {
        boolean settingsLoaded = true;
        try
        {
            // Opening without create makes a missing store throw, which sends control to the
            // creation path below.
            RecordStore recordstore1 = RecordStore.openRecordStore("A", false);
            RecordEnumeration recordenumeration = recordstore1.enumerateRecords(null, null, false);
            int recordIndex = recordenumeration.nextRecordId();
            byte data[] = recordstore1.getRecord(recordIndex);
            DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(data));
            musicOn = inStream.readBoolean();
            musicVolume = inStream.readInt();
            vibrationOn = inStream.readBoolean();
            recordstore1.closeRecordStore();
        }
        catch(Exception _ex)
        {
            settingsLoaded = false;
        }
        if(!settingsLoaded)
        {
            vibrationOn = true;
            try
            {
                RecordStore recordstore = RecordStore.openRecordStore("A", true);
                if(recordstore.getNumRecords() == 0)
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeBoolean(musicOn);
                    dos.writeInt(musicVolume);
                    dos.writeBoolean(vibrationOn);
                    recordstore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
                }
                recordstore.closeRecordStore();
            }
            catch(Exception _ex) { }
        }
    }

    /**
     * True only when store "C" already exists and holds at least one record; a missing store
     * throws, is logged and counts as no save. The store is closed in finally on every path where
     * it was opened.
     */
    private static boolean canLoadGame()
    {
        RecordStore ricordi = null;
        boolean hasSave = false;
        try
        {
            ricordi = RecordStore.openRecordStore("C", false);
            RecordEnumeration recordenumeration = ricordi.enumerateRecords(null, null, false);
            hasSave = recordenumeration.numRecords() > 0;
        }
        catch(Exception exception)
        {
            hasSave = false;
            System.out.println("MainMenu.canLoadGame() - exception : " + exception.toString());
        }
        finally
        {
            if(ricordi != null)
            {
                try
                {
                    ricordi.closeRecordStore();
                }
                catch(Exception _ex) { }
            }
        }
        return hasSave;
    }
    /**
     * Exchange sort in descending order: each slot i takes the largest value from i onward, and
     * the name at the same index moves with it. Ties are not swapped because the test is strict.
     * For example, values 50, 250, 100 become 250, 50, 100 after i = 0 and 250, 100, 50 after i =
     * 1.
     */
    public final void sortScores()
    {
        for(int i = 0; i < scoreValues.size() - 1; i++)
        {
            for(int j = i + 1; j < scoreValues.size(); j++)
            {
                Integer s1 = (Integer)scoreValues.elementAt(i);
                Integer s2 = (Integer)scoreValues.elementAt(j);

                if(s2.intValue() > s1.intValue())
                {
                    Object name1 = scoreNames.elementAt(i);
                    scoreValues.setElementAt(s2, i);
                    scoreNames.setElementAt(scoreNames.elementAt(j), i);
                    scoreValues.setElementAt(s1, j);
                    scoreNames.setElementAt(name1, j);
                }
            }
        }

        // keep only the five best entries
        if(scoreValues.size() > 5)
            do
            {
                scoreValues.removeElementAt(5);
                scoreNames.removeElementAt(5);
            } while(scoreValues.size() > 5);
    }

    private void clearScores()
    {
        scoreNames.removeAllElements();
        scoreValues.removeAllElements();
    }
    /**
     * Appends without sorting or trimming; callers run sortScores afterwards to restore the order
     * and the five-entry limit.
     */
    public final void addScore(String name, int score)
    {
        scoreNames.addElement(name);
        scoreValues.addElement(new Integer(score));
    }

    /**
     * Compares against the last entry, which is the lowest once sortScores has run, and a score
     * equal to it qualifies. With the default table 250 down to 50, a score of 50 returns true and
     * 49 returns false. The list must not be empty, since index size - 1 is read.
     */
    public final boolean isTopScore(int score)
    {
        Integer lowest = (Integer)scoreValues.elementAt(scoreNames.size() - 1);
        if (lowest.intValue() <= score)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    private String getName(int index)
    {
        return (String)scoreNames.elementAt(index);
    }
    private int getScore(int index)
    {
        return ((Integer)scoreValues.elementAt(index)).intValue();
    }

    /**
     * Rewrites store "B" from scratch: every existing record is deleted, then one record per entry
     * is added in list order, each a UTF name followed by an int score, the layout run state 0
     * reads back. IO and record-store errors are swallowed, so the caller gets no signal of
     * failure.
     */
    public final void saveScores()
    {
        RecordStore ricordi = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try
        {
            ricordi = RecordStore.openRecordStore("B", true);
            if(ricordi.getNumRecords() > 0)
            {
                do
                {
                    // The enumeration is rebuilt on each pass so it never walks ids that were just
                    // deleted.
                    RecordEnumeration recordenumeration = ricordi.enumerateRecords(null, null, false);
                    int i = recordenumeration.nextRecordId();
                    ricordi.deleteRecord(i);
                } while(ricordi.getNumRecords() > 0);
            }
            int size = scoreNames.size();
            for(int j = 0; j < size; j++)
            {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeUTF(getName(j));
                dos.writeInt(getScore(j));
                byte data[] = baos.toByteArray();
                ricordi.addRecord(data, 0, data.length);
            }

        }
        catch(IOException _ex)
        {
        }
        catch(RecordStoreException ex)
        {
        }
        finally
        {
            if(dos != null)
            {
                try
                {
                    dos.close();
                }
                catch(IOException _ex) { }
            }
            if(baos != null)
            {
                try
                {
                    baos.close();
                }
                catch(IOException _ex) { }
            }
            if(ricordi != null)
            {
                try
                {
                    ricordi.closeRecordStore();
                }
                catch(RecordStoreException _ex) { }
            }
        }
    }

    /**
     * Orders records by the int read from the start of each, highest first: it returns 1 when the
     * first is smaller, -1 when it is larger and 0 when they are equal. A record that cannot be
     * read counts as 0.
     */
    public final int compare(byte data1[], byte data2[])
    {
        int point1 = 0;
        int point2 = 0;
        try
        {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data1));
            point1 = dis.readInt();
            dis.close();
            dis = new DataInputStream(new ByteArrayInputStream(data2));
            point2 = dis.readInt();
            dis.close();
        }
        catch(Exception _ex) { }
        if(point1 == point2)
        {
            return 0;
        }
        return point1 < point2 ? 1 : -1;
    }

    // each character is XORed with the previous plain character, the first with the length
    private static String xorEncode(char input[])
    {
        String encoded = "";
        // Example: for "ab", the first char 0x61 is XORed with the length 2, giving 0x63, and 0x62
        // is XORed with the previous plain 0x61, giving 0x03.
        char previousValue = (char)input.length;
        int index = 0;
        for(; index < input.length; index++)
        {
            char charToXor = input[index];
            encoded = encoded + (char)(input[index] ^ previousValue);
            previousValue = charToXor;
        } 

        return encoded;
    }

    /**
     * Emits "0x" and then two uppercase hex digits per char, high nibble first, taken from bits 4
     * to 7 and 0 to 3; bits above the low byte are dropped. The chars 0x63 and 0x03 give "0x6303".
     */
    private static String toHex(char input[])
    {
        String hex = "0x";
        byte b = 0;
        for(int index = 0; index < input.length;)
        {
            b = (byte)(input[index] >> 4 & 0xf);
            if(b < 10)
                hex = hex + (char)('0' + b);
            else
                hex = hex + (char)('A' + (b - 10));
            b = (byte)(input[index] & 0xf);
            if(b < 10)
                hex = hex + (char)('0' + b);
            else
                hex = hex + (char)('A' + (b - 10));
            index++;
        }
        return hex;
    }

    /**
     * Builds a semicolon-separated payload of a fixed game tag, the player, the score and two
     * fixed fields, XOR-encodes and hex-encodes it, and appends it to the fixed address prefix as
     * a query value. The response body is returned, or "" when none arrived; connection and read
     * errors propagate as IOException to the caller.
     */
    private static String submitScore(String player, int score) throws IOException
    {
        String response = null;
        char prefix[] = {
            'h', 't', 't', 'p', ':', '/', '/', 'w', 'w', 'w', 
            '.', 's', 'c', 'o', 'r', 'e', 's', '.', 'e', 'x', 
            'a', 'm', 'p', 'l', 'e', '/', 's', 'c', 'o', 'r', 
            'e', '.', 'p', 'h', 'p', '?', 'a', '='
        } ;
        String payload = "ZeppelinAttack;" + player + ";" + score + ";motorola;en";
        String encodedPayload = toHex(xorEncode(payload.toCharArray()).toCharArray());
        String submitUrl = new String(prefix) + encodedPayload;
        HttpConnection http = null;
        InputStream is = null;
        try
        {
            http = (HttpConnection)Connector.open(submitUrl);
            http.setRequestMethod("GET");
            is = http.openInputStream();
            // getLength returns -1 when the length is unknown, which sends reading down the
            // byte-by-byte branch.
            int len = (int)http.getLength();
            int ch = 0;
            if(len > 0)
            {
                // A known length is read with a single call into an exactly sized buffer.
                byte buffer[] = new byte[len];
                is.read(buffer);
                response = new String(buffer);
            }
            else
            {
                // Each byte becomes one char, so the body is treated as single-byte text.
                StringBuffer sb = new StringBuffer();
                while((ch = is.read()) != -1 ) 
                {
                    sb.append((char)ch);
                }

                response = sb.toString();
            }
        }
        finally
        {
            // Closing in finally releases the stream and connection whether reading succeeded or
            // threw.
            if(is != null)
            {
                is.close();
            }
            if(http != null)
            {
                http.close();
            }
        }
        if(response == null)
        {
        	response = "";
        }
        return response;
    }

    /**
     * Queues run() unless a run is already waiting, so one chain of runs drives the menu however
     * often the canvas is shown or started.
     */
    final void queueRun()
    {
        // When a run is already waiting, the call does nothing; run clears the flag first so it
        // can queue the next one.
        if(!runQueued)
        {
            runQueued = true;
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
        }
    }

    public final void run()
    {
        // Cleared before the switch so a case can call queueRun again for the next frame.
        runQueued = false;
    	// Each case runs once per queueRun. Cases that want to run again must queue themselves
    	// before returning.
    	switch(state)
    	{
    	
	        // Loading step: builds the arrow sprite, loads the background, seeds the table with
	        // five default entries, and replaces them with the contents of store "B" when that
	        // store holds records.
	        case 0:
	            Image spriteSource = (GameMidlet.spriteSheet = new ImageBank("g")).getImage(24);
	            sprite = new ScrollingImage(spriteSource, 8, 9);
	            background = GameMidlet.loadImage("/s.png");
	            clearScores();
	            // The defaults 50 to 250 sort to 250, 200, 150, 100, 50, the table shown when
	            // nothing was saved.
	            addScore("player", 50);
	            addScore("player", 100);
	            addScore("player", 150);
	            addScore("player", 200);
	            addScore("player", 250);
	            sortScores();
	            RecordStore ricordi = null;
	            ByteArrayInputStream bais = null;
	            DataInputStream dis = null;
	            try
	            {
	                // Opening without create means a missing store throws RecordStoreException and
	                // the defaults stay.
	                ricordi = RecordStore.openRecordStore("B", false);
	                if(ricordi.getNumRecords() > 0)
	                {
	                    // Defaults are cleared only once records are known to exist, so a failed
	                    // open keeps them.
	                    clearScores();
	                    try
	                    {
	                        RecordEnumeration recordenumeration = ricordi.enumerateRecords(null, null, false);
	                        // The do-while reads the first record before testing, which works
	                        // because the count was just checked to be positive.
	                        do
	                        {
	                            byte record[] = ricordi.getRecord(recordenumeration.nextRecordId());
	                            bais = new ByteArrayInputStream(record);
	                            dis = new DataInputStream(bais);
	                            dis.reset();
	                            // Each record holds a UTF name then an int score, as saveScores
	                            // writes them.
	                            addScore(dis.readUTF(), dis.readInt());
	                        } while(recordenumeration.hasNextElement());
	                        // Re-sorted and trimmed in case the stored records were out of order
	                        // or more than five.
	                        sortScores();
	                    }
	                    catch(RecordStoreNotOpenException _ex) { }
	                }
	            }
	            catch(IOException ioexception) { }
	            catch(RecordStoreException recordstoreexception) { }
	            finally
	            {
	                if(dis != null)
	                {
	                    try
	                    {
	                        dis.close();
	                    }
	                    catch(IOException _ex) { }
	                }
	                if(bais != null)
	                {
	                    try
	                    {
	                        bais.close();
	                    }
	                    catch(IOException _ex) { }
	                }
	                if(ricordi != null)
	                {
	                    try
	                    {
	                        ricordi.closeRecordStore();
	                    }
	                    catch(RecordStoreException _ex) { }
	                }
	            }
	            System.gc();
	            // Moves to the splash and starts the repaint chain that animates it.
	            state = 1;
	            repaint();
	            queueRun();
	            return;

	        case 1:
	            // The splash queues itself every frame while paint advances splashFrame; at 25 the
	            // menu takes over with a full redraw.
	            if(splashFrame >= 25)
	            {
	                state = 6;
	                repaintNeeded = true;
	            }
	            repaint();
	            queueRun();
	            return;

	        // New game: the menu background is dropped and the music stopped before the game
	        // screen is built, then the canvas gives way to it; under state 13, paint draws
	        // nothing and run only collects garbage.
	        case 2:
	            background = null;
	            System.gc();
	            GameMidlet.loader.stopMusic();
	            GameMidlet.screen = new GameScreen();
	            state = 13;
	            Display.getDisplay(midlet).setCurrent(GameMidlet.screen);
	            return;
	
	        // Continue: same as a new game, except the saved game is loaded into the new screen
	        // first.
	        case 3:
	            background = null;
	            System.gc();
	            GameMidlet.loader.stopMusic();
	            GameMidlet.screen = new GameScreen();
	            GameMidlet.screen.loadGame();
	            state = 13;
	            Display.getDisplay(midlet).setCurrent(GameMidlet.screen);
	            return;

	        // Back from a game: the game is saved and released, and the menu background reloaded.
	        // No run is queued here, so the menu chain resumes with the next queueRun, such as the
	        // one showNotify makes when the canvas is shown again.
	        case 4:
	            GameMidlet.screen.saveGame(true);
	            GameMidlet.screen.release();
	            GameMidlet.screen = null;
	            background = GameMidlet.loadImage("/s.png");
	            System.gc();
	            state = 6;
	            repaintNeeded = true;
	            repaint();
	            serviceRepaints();
	            return;

	        // The menu loop re-queues on every pass so the arrow bounce keeps animating, and
	        // playMusic is called each time. When a game screen reference is still held, it is
	        // dropped and control breaks out to the garbage collection below.
	        case 6:
	            GameMidlet.loader.playMusic();
	            repaint();
	            queueRun();
	            if(GameMidlet.screen != null)
	            {
	                GameMidlet.screen = null;
	                break;
	            }
	            return;
	
	        // Back from a game straight to the score table: the game is released, the background
	        // reloaded and state set to 10; the queued run then hits the default case and the
	        // chain stops.
	        case 11:
	            GameMidlet.screen.release();
	            GameMidlet.screen = null;
	            background = GameMidlet.loadImage("/s.png");
	            System.gc();
	            state = 10;
	            repaint();
	            queueRun();
	            return;

	        case 12:
	            // Runs on the thread started from keyPressed in state 10, not on the display's
	            // queue. Entries are submitted in turn, and the first failure ends the loop and
	            // shows the failure alert instead. Either alert lasts three seconds and then
	            // returns to this canvas, with state set back to 10.
	            try
	            {
	                int size = scoreNames.size();
	                for(int i = 0; i < size; i++)
	                {
	                    submitScore(getName(i), getScore(i));
	                }
	                Alert alert1 = new Alert("ZeppelinAttack", "Score sent successfully", null, AlertType.INFO);
	                alert1.setTimeout(3000);
	                Display.getDisplay(GameMidlet.midlet).setCurrent(alert1, this);
	            }
	            catch(Exception _ex)
	            {
	                Alert alert = new Alert("ZeppelinAttack", "Score send failed!", null, AlertType.ERROR);
	                alert.setTimeout(3000);
	                Display.getDisplay(GameMidlet.midlet).setCurrent(alert, this);
	            }
	            state = 10;
	            return;

	        case 13:
	        	// Game showing: only falls through to the garbage collection below.
	        	break;

	        default:
	        	// States 8, 9, 10 and any others need no background work; keyPressed alone drives
	        	// their screens, so the run chain stops here.
	        	return;
    	}

            // Reached only after case 6 drops a screen reference, or in state 13.
            System.gc();
    }

    protected final void showNotify()
    {
        // Forces a full redraw and restarts the run chain each time the canvas becomes visible,
        // for example when an alert or the game hands the display back.
        repaintNeeded = true;
        queueRun();
    }

    protected final void hideNotify() { }

    public final void paint(Graphics g)
    {
        String text;
        if(state == 13)
        {
            return;
        }
        // The screen is drawn as 176 by 204 pixels, and the bottom 15 rows from y 189 form the
        // black status bar.
        switch(state)
        {
            case 0:
                g.setClip(0, 0, 176, 204);
                g.setColor(0xC6BFB9);
                g.fillRect(0, 0, 176, 204);
                // The logo is centred by halving the spare space, so a 100-pixel-wide logo starts
                // at x 38.
                g.drawImage(GameMidlet.logoImage, (176 - GameMidlet.logoImage.getWidth()) / 2, (204 - GameMidlet.logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                break;

            case 1:
                g.setColor(0x333333);
                g.fillRect(0, 0, 176, 204);
                g.drawImage(background, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
                // Dark bands start every 25 pixels at y 0, 25, ..., 200, each 25 - splashFrame
                // tall, so the background shows through as splashFrame grows; at splashFrame 10,
                // each band covers 15 of its 25 rows.
                for(int frame = 0; frame < 204; frame += 25)
                {
                    g.fillRect(0, frame, 176, 25 - splashFrame);
                }
                // splashFrame rises by one every two paints, so it reaches 25 after about 50
                // paints.
                if(splashTimer > 0)
                {
                    splashTimer--;
                }
                else
                {
                    splashFrame++;
                    splashTimer = 1;
                }
                repaintNeeded = true;
                break;

            case 2:
            case 3:
            case 4:
            case 11:
        		g.setClip(0, 0, 176, 204);
        		g.setColor(0xC6BFB9);
            	g.fillRect(0, 0, 176, 204);
        		GameMidlet.drawTextCentered("wait please...", statusY, g, this);
                break;

            case 6:
                // Full redraw only when flagged, since later frames change only the status bar and
                // arrows.
                if(repaintNeeded)
                {
                    g.setColor(0x333333);
                    g.fillRect(0, 0, 176, 204);
                    g.drawImage(background, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
                    repaintNeeded = false;
                }
                g.setColor(0);
                g.fillRect(0, 189, 176, 15);
                g.setClip(0, 0, 176, 204);
                GameMidlet.drawTextCentered(menuItems.elementAt(menuIndex).toString(), statusY, g, this);
                sprite.setFrame(0);
                // The left arrow moves left as its offset grows and the right arrow moves right,
                // so each bounces away from the text and back.
                sprite.moveTo(10 - leftArrowOffset, 192 + 4);
                sprite.paint(g);
                // The offset walks 0, 1, 2, 3 while the direction is 1, then back to 0 with
                // direction 2, and stops at direction 0; each left or right press in keyPressed
                // restarts one side.
                if(leftArrowDir == 1)
                {
                    if(leftArrowOffset < 3)
                    {
                        leftArrowOffset++;
                    }
                    else
                    {
                        leftArrowDir = 2;
                    }
                }
                else
                if(leftArrowDir == 2)
                {
                    if(leftArrowOffset > 0)
                    {
                        leftArrowOffset--;
                    }
                    else
                    {
                        leftArrowDir = 0;
                    }
                }
                sprite.paint(g);
                sprite.setFrame(1);
                sprite.moveTo(166 + rightArrowOffset, 192 + 4);
                if(rightArrowDir == 1)
                {
                    if(rightArrowOffset < 3)
                    {
                        rightArrowOffset++;
                    }
                    else
                    {
                        rightArrowDir = 2;
                    }
                }
                else
                if(rightArrowDir == 2)
                {
                    if(rightArrowOffset > 0)
                    {
                        rightArrowOffset--;
                    }
                    else
                    {
                        rightArrowDir = 0;
                    }
                }
                sprite.paint(g);
                System.gc();
                break;

        }

        // Settings rows sit at y 20, 35, 50 and 65 for settingsIndex 0 to 3, so the red bar at 20
        // + 15 * index lies under the chosen row; index 2 puts it at 50, beside the volume.
        if(state == 8)
        {
            g.setColor(0x333333);
            g.fillRect(0, 0, 176, 204);
            g.drawImage(background, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
            GameMidlet.drawTiledBackground(g, 0, 0, 176, 204);
            int width = getWidth();
            g.setColor(0xFF3344);
            g.fillRect(2, 20 + settingsIndex * 15, width - 2, 12);
            GameMidlet.drawTextLeft("vibration", 20, g);
            GameMidlet.drawTextRight(vibrationOn ? "on" : "off", 20, g, this);
            GameMidlet.drawTextLeft("music", 35, g);
            GameMidlet.drawTextRight(musicOn ? "on" : "off", 35, g, this);
            GameMidlet.drawTextLeft("music vol.", 50, g);
            GameMidlet.drawTextRight(musicVolume + "%", 50, g, this);
            GameMidlet.drawTextLeft("save", 65, g);
        }

        if(state == 9)
        {
            g.setColor(0x333333);
            g.fillRect(0, 0, 176, 204);
            // The status bar is drawn under its own clip first, then the clip narrows to the text
            // area from x 5 to 171 and y 5 to 189, which wrapText uses as its margin and width.
            g.setClip(0, 189, 176, 15);
            g.setColor(0);
            g.fillRect(0, 189, 176, 15);
            GameMidlet.drawTextRight("back", statusY, g, this);
            g.setClip(5, 5, 176 - 10, 184);
            text = "you are zeppelin pilot and you must land in next few minutes. but there are several obstacles in your way. destroy them all in time! you must also take care of enemies shooting on you from ground or planes. you can make your life easier by picking bonus items that will improve your shooting ability, increase level time or lifes. hurry up! time is ticking away...##controls:#left,4/right,6-slow down/speed up#fire,5-drop bomb##red bar on top of screen shows remaining level time. overheating of your engines is showed by cyan bar. numeric value on left is your actual score. it is followed by number of lives and actual level. number of bombs you can drop at one time is showed with bomb icons. last number shows remaining bombs onboard.";
            lineHeight = 12;
            // textScroll is the y of the first line; lines that land at or above y 0 are measured
            // but not drawn, which is how scrolling hides earlier lines.
            int textHeight = wrapText(g, textScroll, text);
            // Computed once, from the first measured height and whatever linesPerPage holds at
            // that moment.
            if(pageCount == 0)
            {
                pageCount = textHeight / linesPerPage;
            }
        }
        // Both score states share one drawing routine; state 12 swaps the soft-key labels for a
        // sending notice.
        if(state == 10 || state == 12)
        {
            drawScoreList(g, state == 12);
        }
    }

    // '#' forces a line break; returns the y position below the last line
    private int wrapText(Graphics graphics, int yPos, String text)
    {
        StringBuffer buffer = new StringBuffer();
        int textLength = text.length();
        int currentWidth = 0;
        // The index just before the first character of the line, so a break character stays on
        // the line it ends.
        int lineStart = -1;
        // Index of the latest character where a line may end: space, full stop, comma, slash or
        // '#'.
        int lastBreak = 0;
        int offsetX = graphics.getClipX();
        int textAreaWidth = graphics.getClipWidth();
        // Stops early once the next line would cross textBottom, so text below the area is never
        // measured.
        for(int index = 0; index < textLength && yPos + lineSpacing <= textBottom; index++)
        {
            char ch = text.charAt(index);
            int charWidth = GameMidlet.textWidth(String.valueOf(ch));
            if(ch == ' ' || ch == '.' || ch == ',' || ch == '/' || ch == '#')
            {
                lastBreak = index;
            }
            // A full line or a forced break cuts the buffer back to the last break point and
            // restarts scanning just after it.
            if(currentWidth + charWidth > textAreaWidth || ch == '#')
            {
                // Count of characters from the line start through the break. Example: "ab cd" with
                // lineStart -1 and a break at index 2 keeps 3 characters, "ab ", and scanning
                // resumes at 'c'.
                int trimLength = lastBreak - lineStart;
                int trailingSpaces = buffer.length();
                // The '#' that forced a break was never appended, so the count can exceed the
                // buffer by one; it is capped at the buffer length.
                if(trimLength > trailingSpaces)
                {
                    trimLength = trailingSpaces;
                }
                buffer.delete(trimLength, trailingSpaces);
                index = lastBreak;
                // Lines at or above the top are skipped while yPos still advances.
                if(yPos + lineSpacing <= textBottom && yPos > 0)
                {
                    GameMidlet.drawText(buffer.toString().trim(), offsetX, yPos, graphics);
                }
                buffer.setLength(0);
                yPos += lineSpacing;
                // The break character ends this line, so the next line starts after it.
                lineStart = index;
                currentWidth = 0;
            }
            else
            {
                buffer.append(ch);
                currentWidth += charWidth;
            }
        }

        // Leftover text is drawn only if it fits, and only then does the flag become true, telling
        // keyPressed that the end of the text is visible.
        textOverflow = false;
        if(yPos + lineSpacing <= textBottom)
        {
            GameMidlet.drawText(buffer.toString(), offsetX, yPos, graphics);
            textOverflow = true;
        }
        buffer.setLength(0);
        // One lineHeight below the last line's position.
        return yPos + lineHeight;
    }

    private void drawScoreList(Graphics graphics, boolean sending)
    {
        graphics.setColor(0x333333);
        graphics.fillRect(0, 0, 176, 204);
        graphics.drawImage(background, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
        GameMidlet.drawTiledBackground(graphics, 0, 0, 176, 204);
        int count = scoreNames.size();
        // Rows are 13 pixels apart from y 16: entry 0 at 16, entry 4 at 68.
        for(int index = 0; index < count; index++)
        {
            int y = 13 * index + 15;
            GameMidlet.drawTextLeft(getName(index), 1 + y, graphics);
            GameMidlet.drawTextRight(String.valueOf(getScore(index)), 1 + y, graphics, this);
        }
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(0);
        graphics.fillRect(0, 189, 176, 15);
        if(sending)
        {
            GameMidlet.drawTextCentered("sending...", statusY, graphics, this);
        }
        else
        {
            GameMidlet.drawTextLeft("send", statusY, graphics);
            GameMidlet.drawTextRight("back", statusY, graphics, this);
        }
    }

    /**
     * Key codes of magnitude 21 or 22 are taken as left and right soft keys and skip
     * getGameAction. Every other key is matched both by digit and by game action, so 5 or fire, 2
     * or up, 8 or down, 4 or left and 6 or right act alike.
     */
    protected final void keyPressed(int keyCode)
    {
        // 9999 matches no game-action constant, so soft keys never count as directions or fire.
        int gameAction = 9999;
        boolean leftSoftKey = Math.abs(keyCode) == 21;
        boolean rightSoftKey = Math.abs(keyCode) == 22;
        if(Math.abs(keyCode) != 21 && Math.abs(keyCode) != 22)
        {
            gameAction = getGameAction(keyCode);
        }
        boolean firePressed = keyCode == KEY_NUM5 || gameAction == FIRE;
        boolean upPressed = keyCode == KEY_NUM2 || gameAction == UP;
        boolean downPressed = keyCode == KEY_NUM8 || gameAction == DOWN;
        boolean leftPressed = keyCode == KEY_NUM4 || gameAction == LEFT;
        boolean rightPressed = keyCode == KEY_NUM6 || gameAction == RIGHT;
        switch(state)
        {
            case 1:
                // Any key repaints the splash, and fire skips straight to the menu.
                repaint();
                if(firePressed)
                {
                    state = 6;
                    repaintNeeded = true;
                    queueRun();
                    return;
                }
                break;

            case 6:
                if(leftPressed)
                {
                    // Left steps back and wraps to "exit"; the lower bound is 0 with a save and 1
                    // without. Without a save, left from 1 ("new game") goes to 5.
                    if(menuIndex > (GameMidlet.paused ? 0 : 1))
                    {
                        menuIndex--;
                    }
                    else
                    {
                        menuIndex = menuItems.size() - 1;
                    }
                    leftArrowDir = 1;
                    leftArrowOffset = 0;
                    rightArrowDir = 0;
                    rightArrowOffset = 0;
                    repaint();
                }
                if(rightPressed)
                {
                    // Right wraps from "exit" to 0 with a save, or to 1 without.
                    menuIndex = menuIndex < menuItems.size() - 1 ? menuIndex + 1 : GameMidlet.paused ? 0 : 1;
                    leftArrowDir = 0;
                    leftArrowOffset = 0;
                    rightArrowDir = 1;
                    rightArrowOffset = 0;
                    repaint();
                }
                if(firePressed)
                {
                    // The chosen state's work happens in the queued run, so for states 2 and 3
                    // paint first shows the wait screen.
                    switch(menuIndex)
                    {
                        case 0:
                            GameMidlet.counter = 0;
                            state = 3;
                            repaint();
                            queueRun();
                            break;

                        case 1:
                            GameMidlet.counter = 0;
                            state = 2;
                            repaint();
                            queueRun();
                            break;

                        case 2:
                            state = 8;
                            repaint();
                            queueRun();
                            break;

                        case 3:
                            state = 9;
                            repaint();
                            queueRun();
                            break;

                        case 4:
                            // Gives the page height the full 184-pixel area, replacing the 182 set
                            // at construction.
                            linesPerPage = 184;
                            state = 10;
                            repaint();
                            queueRun();
                            break;

                        case 5:
                            // Exit sets state 13 before shutdown, so paint stops drawing the menu.
                            state = 13;
                            GameMidlet.shutdown();
                            break;
                        default:
                            break;
                    }
                    repaint();
                    return;
                }
                break;

            case 8:
                // Up and down wrap through the four rows.
                if(upPressed)
                {
                    if(settingsIndex > 0)
                    {
                        settingsIndex--;
                    }
                    else
                    {
                        settingsIndex = 3;
                    }
                }
                if(downPressed)
                {
                    if(settingsIndex < 3)
                    {
                        settingsIndex++;
                    }
                    else
                    {
                        settingsIndex = 0;
                    }
                }
                // Left and right both toggle music and vibration. On the volume row they step by
                // 5, so from 50 the volume stays a multiple of 5 between 0 and 100, and the new
                // level goes to the player at once.
                if(rightPressed)
                {
                    if(settingsIndex == 1)
                    {
                        musicOn = !musicOn;
                        if(!musicOn)
                        {
                            GameMidlet.loader.stopMusic();
                        }
                        else
                        {
                            GameMidlet.loader.playMusic();
                        }
                    }
                    if(settingsIndex == 2)
                    {
                        if(musicVolume < 100)
                        {
                            musicVolume += 5;
                        }
                        GameMidlet.loader.setVolume(musicVolume);
                    }
                    if(settingsIndex == 0)
                    {
                        vibrationOn = !vibrationOn;
                    }
                }
                if(leftPressed)
                {
                    if(settingsIndex == 1)
                    {
                        musicOn = !musicOn;
                        if(!musicOn)
                        {
                            GameMidlet.loader.stopMusic();
                        }
                        else
                        {
                            GameMidlet.loader.playMusic();
                        }
                    }
                    if(settingsIndex == 2)
                    {
                        if(musicVolume > 0)
                        {
                            musicVolume -= 5;
                        }
                        GameMidlet.loader.setVolume(musicVolume);
                    }
                    if(settingsIndex == 0)
                    {
                        vibrationOn = !vibrationOn;
                    }
                }
                // Fire toggles the first two rows, ignores the volume row, and on the save row
                // writes all three settings in the layout loadSettings reads, then returns to the
                // menu.
                if(firePressed)
                {
                    if(settingsIndex == 0)
                    {
                        vibrationOn = !vibrationOn;
                    }
                    if(settingsIndex == 1)
                    {
                        musicOn = !musicOn;
                        if(!musicOn)
                        {
                            GameMidlet.loader.stopMusic();
                        }
                        else
                        {
                            GameMidlet.loader.playMusic();
                        }
                    }
                    if(settingsIndex == 3)
                    {
                        try
                        {
                            RecordStore ricordi = RecordStore.openRecordStore("A", false);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(baos);
                            dos.writeBoolean(musicOn);
                            dos.writeInt(musicVolume);
                            dos.writeBoolean(vibrationOn);
                            // Record id 1 is the first id a new store assigns, which is the record
                            // loadSettings creates.
                            ricordi.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
                            ricordi.closeRecordStore();
                        }
                        catch(Exception _ex) { }
                        state = 6;
                        repaintNeeded = true;
                        repaint();
                        queueRun();
                    }
                }
                repaint();
                return;

            case 9:
                // Up is allowed only while textScroll is below 0, which keeps it from passing its
                // start of 5; down is allowed while the end of the text is still below the area.
                // Example: 5, down to -8, up back to 5.
                if(upPressed)
                {
                    if(textScroll < 0)
                    {
                        textScroll += lineSpacing;
                        repaintNeeded = true;
                    }
                }
                if(downPressed)
                {
                    if(!textOverflow)
                    {
                        textScroll -= lineSpacing;
                        repaintNeeded = true;
                    }
                }
                // Fire or the right soft key returns to the menu.
                if(firePressed || rightSoftKey)
                {
                    state = 6;
                    repaintNeeded = true;
                    repaint();
                    queueRun();
                }
                repaint();
                break;

            case 10:
                // The left soft key, labelled "send", switches to state 12 and starts run on a new
                // thread, where case 12 submits the table.
                if(leftSoftKey)
                {
                    state = 12;
                    repaintNeeded = true;
                    repaint();
                    // The scores are sent on a thread of their own, so the event thread is free
                    // while the connection waits.
                    new Thread(this).start();
                    return;
                }
                if(firePressed || rightSoftKey)
                {
                    state = 6;
                    repaintNeeded = true;
                    repaint();
                    queueRun();
                }
                repaint();
                return;

        }
    }

    protected final void keyReleased(int keyCode)
    {
        // The game action is computed and discarded, so releasing a key changes nothing.
        getGameAction(keyCode);
    }

}
