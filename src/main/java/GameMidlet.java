import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet
        extends MIDlet {

    static GameMidlet midlet;
    static ImageBank spriteSheet;

    static int counter = 0;
    static Image logoImage;
    static MainMenu canvas;
    static GameScreen screen;
    static Loader loader;
    static boolean paused;
    static boolean running;

    static int lives;
    static int score;

    static int stage;

    /**
     * Maps an id of the form tens digit 1 to 4 and units digit 1 to 3 onto sprite indices 5 to 16,
     * for example 23 maps to 10. Unknown ids fall through default to the case-11 result, 5.
     */
    static public int blockSprite(int id) {
        switch (id) {
            default:
            case 11:
                return 5;

            case 12:
                return 6;

            case 13:
                return 7;

            case 21:
                return 8;

            case 22:
                return 9;

            case 23:
                return 10;

            case 31:
                return 11;

            case 32:
                return 12;

            case 33:
                return 13;

            case 41:
                return 14;

            case 42:
                return 15;

            case 43:
                return 16;
        }

    }

    /**
     * Unknown ids fall through default to the case-0 result, 21.
     */
    static public int bombSprite(int id) {
        switch (id) {
            default:
            case 0:
                return 21;

            case 1:
                return 19;

            case 2:
                return 20;
        }
    }

    //array of character widths
    //characters: a,b,c...s,t...x,y,z,!,",$,%,+,-,.,/,:,;,<,=,>,?,*,0,1,2,3,4,5,6,7,8,9,'
    private static int[][] charWidths = {
            {8, 8, 8, 8, 8, 8, 8, 8, 5, 8, 8, 8, 12},
            {8, 8, 8, 8, 8, 8, 8, 8, 8, 12, 8, 8, 8},
            {5, 7, 8, 13, 7, 4, 7, 4, 9, 4, 4, 6, 7},
            {6, 8, 7, 8, 6, 8, 8, 8, 8, 8, 8, 8, 8},
            {4}};

    /**
     * Stages run from 1 to 15 and wrap back to 1 after 15.
     */
    static void nextStage() {
        if (stage < 15)
            stage++;
        else
            stage = 1;
    }

    static int timeLimit() {
        return 90000; //fixed for each level
    }

    /**
     * Stages 1 to 5 give 15 points, 6 to 10 give 10, and later stages give 5.
     */
    static int pointsPerHit() {
        if (stage <= 5)
            return 15;
        else if (stage <= 10)
            return 10;
        else
            return 5;
    }

    /**
     * Shifts y up by 2 or 4 depending on stage modulo 3, clamping at 0, so stage 3 turns y=3 into
     * 0 and stage 4 turns y=5 into 3.
     */
    static int adjustForStage(int y) {
        switch (stage % 3) {
            case 1:
                return (y - 2 >= 0) ? y - 2 : 0;

            case 2: //no change
                return (y >= 0) ? y : 0;

            case 0:
                return (y - 4 >= 0) ? y - 4 : 0;

            default:
                return (y >= 0) ? y : 0;
        }
    }

    /**
     * Initializes the game state.
     */
    public final void initGame() {
        // The static midlet reference must be set before startApp, because startApp looks up the
        // Display through it.
        midlet = this;

        try {
            // A missing logo is tolerated, so callers must handle a null logoImage.
            logoImage = Image.createImage("/x.png");
        } catch (Exception ex) {
            logoImage = null;
        }

        loader = new Loader();
        loader.init();

        GameMidlet.paused = false;
        GameMidlet.running = false;

        canvas = new MainMenu();

        MainMenu.loadSettings();
    }

    /**
     * This method starts the MIDlet.
     */
    public void startApp() {
        // The canvas queues its run before it is made current, so its run method executes on the
        // event thread.
        canvas.queueRun();
        Display.getDisplay(midlet).setCurrent(canvas);
    }

    /**
     * Dummy method to ensure compliance with MIDlet.
     */
    public void pauseApp() {
    }

    /**
     * Releases the game resources.
     *
     * @param unconditional boolean is ignored.
     */
    public void destroyApp(boolean unconditional) {
        loader.close();
        loader = null;
        if (screen != null)
            screen.release();
        canvas = null;
        screen = null;
        System.gc();
    }

    public static void shutdown() {
        // After the resources are released, control passes to the wrapper for exit ads, and the
        // static reference is cleared only after that handoff.
        midlet.destroyApp(true);
        WRAPPER.launch(midlet);
        midlet = null;
    }



    static void drawTiledBackground(Graphics gr, int x, int y, int w, int h) {

        // The caller's clip is saved here and restored at the end, because the clip is narrowed
        // below.
        int clipX = gr.getClipX(), clipY = gr.getClipY();
        int clipWidth = gr.getClipWidth(), clipHeight = gr.getClipHeight();

        Image img = spriteSheet.getImage(25);

        //don't accidentally paint over other objects
        gr.setClip(x, y, w, h);

        //make sure pattern matching still works when stuff is turned off and on
        if (x % 2 > 0) {
            x--;
            w++;
        }
        if (y % 2 > 0) {
            y--;
            h++;
        }

        //fill surface with tiles
        for (int c = x; c < x + w; c += img.getWidth()) {
            for (int r = y; r < y + h; r += img.getHeight())
                gr.drawImage(img, c, r, Graphics.TOP | Graphics.LEFT);
        }

        //reset clip
        gr.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    static Image loadImage(String name) {

        Image img = null;
        try {
            img = Image.createImage(name);
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        }

        return img;
    }

    //centers a button with the given label inside a width x height area
    static void drawButton(Graphics gr, String label, boolean down,
                           int width, int height, int x, int y)
    {
        int labelWidth = textWidth(label);
        labelWidth += 10;
        // The box is labelWidth plus 25 wide and 25 high, centred in the area. For a label 40
        // pixels wide in a 176-pixel area, the box is 75 wide and left is 50.
        int left = (width - (labelWidth + 25)) / 2;
        int top = (height - 25) / 2;

        //shadow
        drawTiledBackground(gr, left + 4, top + 4, labelWidth + 25, 25);

        gr.setColor(0x303030);
        gr.fillRect(left, top, labelWidth + 25, 25);
        gr.setColor(0xffffff);
        gr.drawImage(down ? spriteSheet.getImage(31) : spriteSheet.getImage(32),
                     left, top, Graphics.TOP | Graphics.LEFT);

        gr.setColor(0x000000);
        gr.drawRect(left, top, labelWidth + 25, 25);
        drawText(label, left + 31, top + 7, gr);
        System.gc();

    }

    /**
     * Given a String, returns the width in pixels without outputing to a graphic object
     */
    static int textWidth(String str) {
        int strWidth = 0;

        str = str.toLowerCase();

        for (int c = 0; c < str.length(); c++) {
            int i = "abcdefghijklmnopqrstuvwxyz!\"$%+,-./:;<=>?*0123456789'" //alphabet of supported characters
                    .indexOf(str.charAt(c)); //find position i of c in alphabet
            if (i < 0) //character is not in table
                i = "abcdefghijklmnopqrstuvwxyz!\"$%+,-./:;<=>?*0123456789'"
                        .indexOf('a'); //default to the width of 'a'

            //add appropriate width of character
            strWidth += charWidths[i / 13][i % 13] - 1;
        }
        return strWidth;
    }

    /**
     * Given a graphics object, string, and x, y position, draws that String in that Graphics object
     */
    static void drawText(String str, int x, int y, Graphics gr) {
        Image imgChars = spriteSheet.getImage(23);

        str = str.toLowerCase();

        for (int c = 0; c < str.length(); c++) {
            //locate character element of array at position i representing character c
            int i = "abcdefghijklmnopqrstuvwxyz!\"$%+,-./:;<=>?*0123456789'" //alphabet of supported characters
                    .indexOf(str.charAt(c)); //find position i of c in alphabet
            if (i < 0) { //character is not in table
                // An unsupported character leaves a gap as wide as 'a', which matches what
                // textWidth counts for it.
                x += textWidth("a");
                continue;
            }

            int row = i / 13, col = i % 13;

            //only paint exact character assigned by i
            gr.setClip(x, y, charWidths[row][col], 12);

            //move image to character position and paint
            //find x-position of character from col number rather than x
            int m = 0;
            // The glyph's x position in the sheet is the sum of the widths before it in the same
            // row.
            for (int n = 0; n < col; n++)
                m += charWidths[row][n];
            gr.drawImage(imgChars, x - m, y - row * 12,
                         Graphics.TOP | Graphics.LEFT);

            x += charWidths[row][col] - 1;
        }
    }

    /**
     * Like drawText but automatically centers the output to your screen
     */
    static void drawTextCentered(String str, int y, Graphics gr, Canvas canvas) {
        drawText(str, (canvas.getWidth() - textWidth(str)) / 2, y, gr);
    }

    static void drawTextLeft(String str, int y, Graphics gr) {
        drawText(str, 3,
                 y, gr);
    }

    static void drawTextRight(String str, int y, Graphics gr, Canvas canvas) {
        drawText(str,
                 canvas.getWidth() - textWidth(str) - 3, y, gr);
    }

    /**
     * Digits are 6 pixels wide on a 6x7 strip and always drawn at y=4, so the y argument is
     * unused. Other characters advance the position by 3 pixels, and the clip is not restored.
     */
    static void drawDigits(String str, int x, int y, Graphics gr) {

        Image digits = spriteSheet.getImage(26);

        for (int c = 0; c < str.length(); c++) {
            //locate character element of array at position i representing character c
            int i = "0123456789" //alphabet of supported characters
                    .indexOf(str.charAt(c)); //find position i of c in alphabet
            if (i < 0) { //character is not in string
                x += 3;
                continue;
            }

            //only paint exact character assigned by i
            gr.setClip(x, 4, 6, 7);
            gr.drawImage(digits, x - i * 6, 4, Graphics.TOP | Graphics.LEFT);

            x += 6;
        }
    }


}
