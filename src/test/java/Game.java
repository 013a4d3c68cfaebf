/**
 * Test helper for a running GameScreen: reads its objects and plays a few moves with the keys.
 */
final class Game {
    static Object screen() {
        Phone.waitFor("the game screen", () -> Phone.showing("GameScreen"));
        return Phone.current();
    }

    static int num(Object owner, String field) throws Exception {
        return (Integer) Phone.get(owner, field);
    }

    static boolean flag(Object owner, String field) throws Exception {
        return (Boolean) Phone.get(owner, field);
    }

    static int score() throws Exception {
        // score is a static field, read from GameMidlet by class name.
        return (Integer) Phone.get("GameMidlet", "score");
    }

    static String message(Object screen) throws Exception {
        // A hidden message counts as none, whatever text is left.
        return flag(screen, "messageVisible") ? Phone.get(screen, "messageText").toString() : "";
    }

    static void waitForMessage(Object screen, String text) throws Exception {
        try {
            Phone.waitFor("the message " + text, () -> message(screen).equals(text));
        } catch (AssertionError e) {
            // The failure names the message actually shown.
            throw new AssertionError(e.getMessage() + ", message " + message(screen));
        }
    }

    /** Keeps the plane and the ground vehicle away, so only the moves of a test happen. */
    static void calm(Object screen) throws Exception {
        Phone.set(screen, "rightSpawnTimer", 1000000);
        Phone.set(screen, "leftSpawnTimer", 1000000);
    }

    static boolean live(Object block) throws Exception {
        return flag(block, "isBlock") && flag(block, "live");
    }

    /** The live block on top of a stack with the least life left. */
    static Object weakestTopBlock(Object screen) throws Exception {
        Object[] blocks = (Object[]) Phone.get(screen, "blocks");
        Object weakest = null;
        for (Object b : blocks) {
            if (!live(b))
                continue;
            boolean top = true;
            for (Object o : blocks)
                if (o != b && live(o) && num(o, "x") == num(b, "x") && num(o, "y") < num(b, "y"))
                    top = false;
            if (top && (weakest == null || num(b, "health") < num(weakest, "health")))
                weakest = b;
        }
        return weakest;
    }

    /** Drops bombs whenever the zeppelin is over the block, until it breaks. */
    static void breakBlock(Object screen, Object block) throws Exception {
        // The 40 s limit turns a missed block into a failure instead of a hang.
        long end = System.currentTimeMillis() + 40000;
        while (live(block)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the block did not break");
            Object player = Phone.get(screen, "player");
            // Within 4 of the block's x counts as over it.
            if (Math.abs(num(player, "x") - num(block, "x")) <= 4) {
                // Fire is held, not tapped, since the game reads keys once a frame.
                Phone.hold(Phone.FIRE, 80);
                Thread.sleep(60);
            } else {
                Thread.sleep(5);
            }
        }
    }

    /** Starts a new game from the main menu, with the spawners kept away. */
    static Object newGame() throws Exception {
        // Fire on the main menu starts the game.
        Phone.key(Phone.FIRE);
        Object screen = screen();
        calm(screen);
        return screen;
    }

    /**
     * Dismisses the message on screen with fire, and keeps the spawners of the next level away. Fire
     * stays down until the message goes: the game reads its keys once a frame.
     */
    static void dismiss(Object screen) throws Exception {
        Phone.display().keyPressed(Phone.FIRE);
        try {
            // Also ends when the game screen goes, as after the last message.
            Phone.waitFor("the message to go", () -> message(screen).isEmpty() || !Phone.showing("GameScreen"));
        } finally {
            // Released in finally, so a timeout never leaves fire down.
            Phone.display().keyReleased(Phone.FIRE);
        }
        // Synced first, so calm applies to the next level's spawn timers.
        Phone.sync();
        if (Phone.showing("GameScreen"))
            calm(screen);
    }

    /** Lands the zeppelin on the top of a stack: the next frame is a collision. */
    static void crash(Object screen) throws Exception {
        Object block = weakestTopBlock(screen);
        // Set 10 above the top block, so the next frame lands on it.
        Phone.call(Phone.get(screen, "player"), "setPosition", num(block, "x"), num(block, "y") - 10);
    }

    /** Each live block as x,y:health. */
    static java.util.List<String> blocks(Object screen) throws Exception {
        java.util.List<String> live = new java.util.ArrayList<>();
        for (Object b : (Object[]) Phone.get(screen, "blocks"))
            if (live(b))
                live.add(num(b, "x") + "," + num(b, "y") + ":" + num(b, "health"));
        // Sorted so the list compares equal whatever the order of the array.
        java.util.Collections.sort(live);
        return live;
    }
}
