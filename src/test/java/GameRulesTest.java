/*
 * Checks the game's rules by calling its classes directly, after one emulator start shared by the
 * whole class. The checks cover sprite lookups, stage wrapping and per-stage scaling, sorting and
 * comparing high scores, object movement, and collision tests. GameMidlet.stage is a static field
 * that every stage check reads, so each check sets it first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game jobs rest on, run on the game's classes inside a started emulator.
 */
public class GameRulesTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        // Clears the stores before the start, so no settings or scores saved by earlier runs are
        // loaded.
        Phone.clearStores();
        Phone.start(Phone.NO_SERVER);
    }

    @Test
    public void gameMidletMapsBlockAndBombIdsToSprites() {
        assertEquals(5, GameMidlet.blockSprite(11));
        assertEquals(10, GameMidlet.blockSprite(23));
        assertEquals(16, GameMidlet.blockSprite(43));
        // Id 44 gives the same sprite as id 11. Bomb ids 1 to 3 give consecutive sprites 19 to 21.
        assertEquals(5, GameMidlet.blockSprite(44));
        assertEquals(19, GameMidlet.bombSprite(1));
        assertEquals(20, GameMidlet.bombSprite(2));
        assertEquals(21, GameMidlet.bombSprite(3));
    }

    @Test
    public void gameMidletWrapsStagesAndScalesPointsAndStacksByStage() {
        // From 14, two calls give 15 and then 1, so stage 15 is the last one before wrapping.
        GameMidlet.stage = 14;
        GameMidlet.nextStage();
        assertEquals(15, GameMidlet.stage);
        GameMidlet.nextStage();
        assertEquals(1, GameMidlet.stage);

        int[] points = new int[12];
        // The loop variable is GameMidlet.stage itself, so each pointsPerHit call reads the stage
        // being stepped. Stages 0 to 5 give 15 points, 6 to 10 give 10, and 11 gives 5.
        for (GameMidlet.stage = 0; GameMidlet.stage < 12; GameMidlet.stage++)
            points[GameMidlet.stage] = GameMidlet.pointsPerHit();
        assertArrayEquals(new int[] {15, 15, 15, 15, 15, 15, 10, 10, 10, 10, 10, 5}, points);

        GameMidlet.stage = 3;
        // The result depends on the stage as well as the input. At stage 3, an input of 8 gives 4,
        // and at stage 4, an input of 5 gives 3. Every checked result is at least 0, including an
        // input of -1 at stage 2.
        assertEquals(0, GameMidlet.adjustForStage(3));
        assertEquals(4, GameMidlet.adjustForStage(8));
        GameMidlet.stage = 4;
        assertEquals(3, GameMidlet.adjustForStage(5));
        assertEquals(0, GameMidlet.adjustForStage(1));
        GameMidlet.stage = 2;
        assertEquals(8, GameMidlet.adjustForStage(8));
        assertEquals(0, GameMidlet.adjustForStage(-1));
    }

    /**
     * Encodes the points as the 4 big-endian bytes of DataOutputStream.writeInt, the record form
     * that compare reads.
     */
    static byte[] score(int points) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(points);
        return bytes.toByteArray();
    }

    @Test
    public void mainMenuSortsScoresDownKeepsFiveCountsTiesAsTopAndComparesHigherFirst() throws Exception {
        MainMenu menu = new MainMenu();
        String[] names = {"a", "b", "c", "d", "e", "f", "g"};
        int[] scores = {10, 30, 20, 50, 40, 60, 5};
        for (int i = 0; i < names.length; i++)
            menu.addScore(names[i], scores[i]);
        menu.sortScores();
        // After sorting, only the five highest of the seven scores remain, highest first, and each
        // name stays with its value. The lists are read from private fields by reflection.
        assertEquals(Arrays.asList("f", "d", "e", "b", "c"), Phone.get(menu, "scoreNames"));
        assertEquals(Arrays.asList(60, 50, 40, 30, 20), Phone.get(menu, "scoreValues"));
        // A score equal to the lowest kept score, 20, still counts as a top score.
        assertTrue(menu.isTopScore(20));
        assertFalse(menu.isTopScore(19));

        // compare returns 1 when the first record is lower, so a sort with it puts higher scores
        // first. An empty record sorts after any 4-byte score.
        assertEquals(1, menu.compare(score(5), score(9)));
        assertEquals(-1, menu.compare(score(9), score(5)));
        assertEquals(0, menu.compare(score(7), score(7)));
        assertEquals(-1, menu.compare(score(3), new byte[0]));
    }

    static GameObject object(int x, int y, int size) {
        GameObject o = new GameObject();
        // The blank size-by-size image only gives the sprite its width and height.
        o.sprite = new Sprite(Image.createImage(size, size));
        o.setPosition(x, y);
        return o;
    }

    @Test
    public void gameObjectsStepTheirSpeedInTheirDirectionAfterTheirDelay() {
        // Row n holds the unit x and y step for direction n. A negative y is up, and direction 8
        // does not move.
        int[][] steps = {{1, 0}, {-1, 0}, {0, -1}, {0, 1}, {-1, -1}, {1, -1}, {1, 1}, {-1, 1}, {0, 0}};
        for (int direction = 0; direction < steps.length; direction++) {
            GameObject o = object(50, 50, 10);
            o.direction = direction;
            o.speed = 3;
            o.moveDelay = 2;
            o.move();
            // With moveDelay 2, the first two moves leave the position unchanged. The third moves
            // by speed, so direction 0 reaches x 53.
            o.move();
            assertEquals(50, o.x);
            o.move();
            assertEquals(50 + 3 * steps[direction][0], o.x);
            assertEquals(50 + 3 * steps[direction][1], o.y);
            // left and top are x and y minus half of the 10-pixel size, so x and y are the centre.
            assertEquals(o.x - 5, o.left);
            assertEquals(o.y - 5, o.top);
        }
    }

    @Test
    public void collisionsTestTheOtherCornersAgainstAnInclusiveAndShrunkHitbox() {
        Rect rect = new Rect(7, 7, 10, 10);
        assertTrue(rect.contains(0, 0));
        // The bounds are inclusive: 10 is inside and 11 is outside.
        assertTrue(rect.contains(10, 10));
        assertFalse(rect.contains(11, 10));

        GameObject a = object(50, 50, 10);
        // The 8-pixel object at x 59 has its left edge at 55, the same as a's left 45 plus its
        // size 10. At x 60 its left edge is 56 and misses.
        assertTrue(a.collidesWith(object(59, 50, 8)));
        assertFalse(a.collidesWith(object(60, 50, 8)));
        GameObject big = object(50, 50, 30);
        // The test is not symmetric. The big object holds a's corners, but a holds none of the big
        // object's corners.
        assertTrue(big.collidesWith(a));
        assertFalse(a.collidesWith(big));

        GameObject right = object(55, 46, 2), low = object(50, 55, 2);
        assertTrue(a.collidesWith(right));
        assertTrue(a.collidesWith(low));
        // The shrunk hitbox drops the 2-pixel objects at a's right and bottom edges. One just
        // inside a's top edge still hits.
        a.shrinkHitbox = true;
        assertFalse(a.collidesWith(right));
        assertFalse(a.collidesWith(low));
        assertTrue(a.collidesWith(object(50, 46, 2)));
    }
}
