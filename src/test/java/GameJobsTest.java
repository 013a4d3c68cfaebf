/*
 * Plays the game in the emulator through the Game and Phone helpers, which read and set fields of
 * the running classes by name and press keys. The tests cover flying and bombing, winning and
 * losing a stage, the score list and name entry, and pausing and continuing through the saved game
 * in store C. They also cover the instructions and sending scores to a local server used as HTTP
 * proxy. state() reads MainMenu's screen state; the tests treat 9 as the instructions, 10 as the
 * score list and 12 as a send in progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameJobsTest extends PhoneTest {
    static int state() throws Exception {
        return (Integer) Phone.get("MainMenu", "state");
    }

    /** The number of light 6 px digits the HUD shows between from and to. */
    static int digitsIn(Image hud, int from, int to) {
        // Reads pixel row 6 of the HUD across its full 176-pixel width.
        int[] row = new int[176];
        hud.getRGB(row, 0, 176, 0, 6, 176, 1);
        int light = 0;
        for (int x = from; x < to; x++)
            if ((row[x] & 0xffffff) == 0xf0f0f0)
                light++;
        // Each digit adds about six light pixels on this row, so 13 light pixels round to 2
        // digits.
        return Math.round(light / 6f);
    }

    static int length(int n) {
        return String.valueOf(n).length();
    }

    @Test
    public void newGameFliesTheZeppelinAndABombBreaksABlockForItsLife() throws Exception {
        Phone.startToMenu(Phone.NO_SERVER);
        Object screen = Game.newGame();
        Object player = Phone.get(screen, "player");
        // The zeppelin starts at y 50 and is at 54 once it has turned at the right edge.
        assertEquals(50, Game.num(player, "y"));
        Phone.waitFor("the right edge", () -> Game.num(screen, "playerDirection") == 1);
        assertEquals(54, Game.num(player, "y"));

        Object block = Game.weakestTopBlock(screen);
        int score = Game.score(), bombs = Game.num(screen, "shotsLeft");
        Game.breakBlock(screen, block);
        Phone.sync();
        // Breaking the block adds its starting health to the score and uses up bombs.
        assertEquals(score + Game.num(block, "startHealth"), Game.score());
        assertTrue(Game.num(screen, "shotsLeft") < bombs);

        Image hud = (Image) Phone.get(screen, "hudImage");
        // The HUD fields sit at fixed x ranges: the score from 0 to 33, one digit each from 33 to
        // 50 and from 50 to 70, and the bombs left from 150 to the edge.
        assertEquals(length(Game.score()), digitsIn(hud, 0, 33));
        assertEquals(1, digitsIn(hud, 33, 50));
        assertEquals(1, digitsIn(hud, 50, 70));
        assertEquals(length(Game.num(screen, "shotsLeft")), digitsIn(hud, 150, 176));
    }

    @Test
    public void clearingTheLastBlockWinsAndTheNextKeyStartsTheNextStage() throws Exception {
        Phone.startToMenu(Phone.NO_SERVER);
        Object screen = Game.newGame();
        // Killing every block at once brings the win message without any bombing.
        for (Object b : (Object[]) Phone.get(screen, "blocks"))
            Phone.set(b, "live", false);
        Game.waitForMessage(screen, "success!");
        Game.dismiss(screen);
        assertEquals(1, Phone.get("GameMidlet", "stage"));
        assertFalse(Game.blocks(screen).isEmpty());
    }

    @Test
    public void timeOutAmmoAndCollisionsCostLivesUntilGameOverEndsTheGame() throws Exception {
        Phone.startToMenu(Phone.NO_SERVER);
        Object screen = Game.newGame();
        // Running out of time costs every life: lives is 0 right after the message.
        Phone.set(screen, "timeLeft", 40);
        Game.waitForMessage(screen, "time out!");
        assertEquals(0, Phone.get("GameMidlet", "lives"));
        Game.dismiss(screen);
        // A score below the top five goes straight to the list.
        Phone.waitFor("the score list", () -> Phone.showing("MainMenu") && state() == 10);

        // Fire leaves the score list and goes back to the menu.
        Phone.key(Phone.FIRE);
        Phone.waitForMenu();
        screen = Game.newGame();
        Phone.set(screen, "shotsLeft", 0);
        Game.waitForMessage(screen, "out of ammo!");
        // Running out of bombs costs one life, 3 to 2; the crash then takes 2 to 1, and running
        // out again with one life left is game over.
        assertEquals(2, Phone.get("GameMidlet", "lives"));
        Game.dismiss(screen);
        Game.crash(screen);
        Game.waitForMessage(screen, "life lost!");
        assertEquals(1, Phone.get("GameMidlet", "lives"));
        Game.dismiss(screen);
        Phone.set(screen, "shotsLeft", 0);
        Game.waitForMessage(screen, "game over!");
        Game.dismiss(screen);
        Phone.waitFor("the score list", () -> Phone.showing("MainMenu") && state() == 10);
    }

    static List<String> savedScores() throws Exception {
        List<String> scores = new ArrayList<>();
        RecordStore store = RecordStore.openRecordStore("B", false);
        // Record IDs run from 1 to one below getNextRecordID; the IDs of deleted records throw and
        // are skipped.
        for (int id = 1; id < store.getNextRecordID(); id++) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                // Each record is a UTF name followed by an int score.
                scores.add(in.readUTF() + " " + in.readInt());
            } catch (InvalidRecordIDException deleted) {
            }
        }
        store.closeRecordStore();
        return scores;
    }

    @Test
    public void aTopFiveScoreEntersItsNameInLowerCaseIntoTheSortedList() throws Exception {
        Phone.startToMenu(Phone.NO_SERVER);
        Object screen = Game.newGame();
        // 120 lies between the default 150 and 100, so it enters fourth and pushes 50 out of the
        // five.
        Phone.set("GameMidlet", "score", 120);
        Phone.set("GameMidlet", "lives", 1);
        Phone.set(screen, "shotsLeft", 0);
        Game.waitForMessage(screen, "game over!");
        Game.dismiss(screen);
        Phone.waitFor("the name form", () -> Phone.showing("NameEntryForm"));
        ((TextField) ((javax.microedition.lcdui.Form) Phone.current()).get(0)).setString("Ace's");
        Phone.choose("OK");
        Phone.waitFor("the score list", () -> Phone.showing("MainMenu") && state() == 10);
        // The typed name is stored in lower case.
        assertEquals(Arrays.asList("player 250", "player 200", "player 150", "ace's 120", "player 100"),
                savedScores());
        // The list draws the apostrophe, the last character of the font.
        Phone.call(Phone.current(), "paint", Image.createImage(176, 204).getGraphics());
    }

    @Test
    public void aSoftKeyPausesToTheMenuAndContinueRestoresTheGame() throws Exception {
        Phone.startToMenu(Phone.NO_SERVER);
        Object screen = Game.newGame();
        Phone.set("GameMidlet", "score", 77);
        Phone.set("GameMidlet", "lives", 2);
        List<String> blocks = Game.blocks(screen);
        // Holding the left soft key pauses the game: the save goes to store C and the menu opens
        // on its first item.
        Phone.hold(Phone.SOFT1, 80);
        Phone.waitForMenu();
        assertTrue(Phone.storeExists("C"));
        assertEquals(0, Phone.get("MainMenu", "menuIndex"));

        Phone.key(Phone.FIRE);
        // Continue builds a new screen instance from the save, and that screen must carry over the
        // score, lives, stage and blocks.
        Phone.waitFor("a new game screen", () -> Phone.showing("GameScreen") && Phone.current() != screen);
        Object restored = Phone.current();
        assertNotSame(screen, restored);
        assertEquals(77, Phone.get("GameMidlet", "score"));
        assertEquals(2, Phone.get("GameMidlet", "lives"));
        assertEquals(0, Phone.get("GameMidlet", "stage"));
        assertEquals(blocks, Game.blocks(restored));
    }

    @Test
    public void continueAfterPausingDuringTheCrashMessageRestartsTheLevelWithALifeFewer() throws Exception {
        Phone.startToMenu(Phone.NO_SERVER);
        Object screen = Game.newGame();
        // Pausing during the life lost message and then continuing restarts the level with one
        // life fewer and the zeppelin back at y 50, flying.
        Game.crash(screen);
        Game.waitForMessage(screen, "life lost!");
        Phone.hold(Phone.SOFT1, 80);
        Phone.waitForMenu();

        Phone.key(Phone.FIRE);
        Phone.waitFor("a new game screen", () -> Phone.showing("GameScreen") && Phone.current() != screen);
        Object restored = Phone.current();
        Game.dismiss(restored);
        assertEquals(2, Phone.get("GameMidlet", "lives"));
        Object player = Phone.get(restored, "player");
        assertEquals(50, Game.num(player, "y"));
        int x = Game.num(player, "x");
        Phone.waitFor("the zeppelin to fly", () -> Game.num(player, "x") > x);
    }

    @Test
    public void continueFromASaveCutShortStartsANewGameThatALaterContinueResumes() throws Exception {
        Phone.start(Phone.NO_SERVER);
        Phone.waitForCommand("Goto Game");
        // A save that ends after its lives, stage and score.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(4);
        out.writeInt(500);
        RecordStore store = RecordStore.openRecordStore("C", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        Phone.choose("Goto Game");
        Phone.waitForMenu();
        // Left then fire picks continue from the menu; the short save gives a new game with 3
        // lives at stage 0 instead of its own values.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        Game.screen();
        assertEquals(3, Phone.get("GameMidlet", "lives"));
        assertEquals(0, Phone.get("GameMidlet", "stage"));
        Phone.stop();

        // After a restart, continue resumes the game started above, with no message showing and
        // the zeppelin at its start height.
        Phone.startToMenu(Phone.NO_SERVER);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        Object screen = Game.screen();
        assertEquals("", Game.message(screen));
        assertEquals(3, Phone.get("GameMidlet", "lives"));
        assertEquals(0, Phone.get("GameMidlet", "stage"));
        assertEquals(50, Game.num(Phone.get(screen, "player"), "y"));
    }

    @Test
    public void instructionsScrollDownAndUpAndFireGoesBack() throws Exception {
        Phone.startToMenu(Phone.NO_SERVER);
        // Two steps right, then fire, open the instructions.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the instructions", () -> state() == 9);
        Object menu = Phone.current();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        // Each down key scrolls the text by 13 from its start at 5, and up scrolls one step back.
        assertEquals(5 - 26, Phone.get(menu, "textScroll"));
        Phone.key(Phone.UP);
        assertEquals(5 - 13, Phone.get(menu, "textScroll"));
        Phone.key(Phone.FIRE);
        Phone.waitForMenu();
    }

    @Test
    public void topScoresListTheFiveDefaultsAndFireOrTheRightSoftKeyGoBack() throws Exception {
        Phone.startToMenu(Phone.NO_SERVER);
        // Three steps right reach the score list.
        for (int i = 0; i < 3; i++)
            Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the score list", () -> state() == 10);
        Object menu = Phone.current();
        assertEquals(Arrays.asList("player", "player", "player", "player", "player"),
                Phone.get(menu, "scoreNames"));
        assertEquals(Arrays.asList(250, 200, 150, 100, 50), Phone.get(menu, "scoreValues"));
        // Fire goes back with the menu still on the score item, so a second fire reopens the list;
        // the right soft key also goes back.
        Phone.key(Phone.FIRE);
        Phone.waitForMenu();
        Phone.key(Phone.FIRE);
        Phone.waitFor("the score list", () -> state() == 10);
        Phone.key(Phone.SOFT2);
        Phone.waitForMenu();
    }

    static String sendScores() throws Exception {
        // The left soft key sends the list; the result shows as an alert before the list returns.
        Phone.key(Phone.SOFT1);
        Phone.waitFor("the send result", () -> Phone.showing("javax.microedition.lcdui.Alert"));
        String result = ((Alert) Phone.current()).getString();
        Phone.waitFor("the list again", () -> Phone.showing("MainMenu"));
        return result;
    }

    @Test
    public void theLeftSoftKeySendsEachScoreToTheScoreServer() throws Exception {
        Phone.startServer(new File("stubs/ads"));
        // The score request follows the HTTP proxy settings, so pointing them at the local server
        // lets it receive each score.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(Phone.port));
        try {
            Phone.startToMenu(Phone.NO_SERVER);
            for (int i = 0; i < 3; i++)
                Phone.key(Phone.RIGHT);
            Phone.key(Phone.FIRE);
            Phone.waitFor("the score list", () -> state() == 10);
            assertEquals("Score sent successfully", sendScores());
            // Each of the five default scores was sent as its own entry.
            for (int score = 50; score <= 250; score += 50)
                assertTrue(Phone.serverLog.toString().contains("name player, score " + score + ","));

            Phone.stopServer();
            // With the server stopped, the send fails and shows its failure text.
            assertEquals("Score send failed!", sendScores());

            // While a score server is slow to answer, the phone's event thread stays free.
            ServerSocket slow = new ServerSocket(0);
            // The proxy now points at a socket that accepts the connection but never answers.
            System.setProperty("http.proxyPort", Integer.toString(slow.getLocalPort()));
            Phone.key(Phone.SOFT1);
            Socket waiting = slow.accept();
            // Phone.sync returns while the request is still open, and state 12 holds meanwhile.
            Phone.sync();
            assertEquals(12, state());
            // Closing both sockets makes the pending send fail with the usual failure alert.
            slow.close();
            waiting.close();
            Phone.waitFor("the send result", () -> Phone.showing("javax.microedition.lcdui.Alert"));
            assertEquals("Score send failed!", ((Alert) Phone.current()).getString());
        } finally {
            // The proxy properties are cleared so later tests connect directly.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
