import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts WRAPPER in the headless emulator as the phone starts it, the stand-in server
 * from stubs/ as a user starts it, and reaches the running game through the emulator.
 */
final class Phone {
    /**
     * Key codes as the emulator's device sends them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -21, SOFT2 = -22;
    /**
     * Nothing listens on port 1, so the ad request fails.
     */
    static final String NO_SERVER = "http://localhost:1/ads";

    static Process server;
    static int port;
    static final StringBuffer serverLog = new StringBuffer();

    /** Runs java stubs/StandInServer.java on a free port, serving the PNGs of adFolder. */
    static void startServer(File adFolder) throws IOException {
        String java = System.getProperty("java.home") + "/bin/java";
        server = new ProcessBuilder(java, "stubs/StandInServer.java", "0", adFolder.getPath())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // The server's first output line must contain "port N"; otherwise parseInt throws.
        String first = out.readLine();
        port = Integer.parseInt(first.replaceAll(".*port (\\d+).*", "$1"));
        // Keeps reading so the server never blocks on a full pipe, and collects its log; a daemon
        // so it cannot hold the JVM open.
        Thread drain = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; )
                    serverLog.append(line).append('\n');
            } catch (IOException e) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    static void stopServer() throws InterruptedException {
        if (server != null) {
            // Waiting for exit frees the port before another start; null makes a second call do
            // nothing.
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    static String adServer() {
        return "http://localhost:" + port + "/ads";
    }

    /** Deletes the record stores that earlier tests left in the emulator's file store. */
    static void clearStores() throws IOException {
        File home = new File(System.getProperty("user.home"), ".microemulator");
        if (home.exists())
            try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(home.toPath())) {
                // Reverse order deletes files before their folders.
                paths.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                        .forEach(File::delete);
            }
    }

    /** Starts WRAPPER in the headless launcher with Ad-Server-URL set to adServerUrl. */
    static void start(String adServerUrl) throws Exception {
        File jad = File.createTempFile("app", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), ("MIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0\n"
                + "MIDlet-1: Game, , WRAPPER\nAd-Server-URL: " + adServerUrl + "\n").getBytes());
        // Kept so the wait below cannot pass on a MIDlet left from before.
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--device", "device/device.xml", "--propertiesjad", jad.getPath(),
                "--rms", "file", "WRAPPER"});
        waitFor("WRAPPER started", () -> MIDletBridge.getCurrentMIDlet() != previous && !ended()
                && display() != null);
    }

    /** Ends a MIDlet that a test left running, so the next start is a fresh one. */
    static void stop() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet != null && !ended())
            midlet.notifyDestroyed();
    }

    /** Chooses exit in the main menu: left from "new game" wraps round to it. */
    static void exitFromMenu() throws InterruptedException {
        waitForMenu();
        key(LEFT);
        // No sync: the MIDlet may end on this key, and its event thread with it.
        display().keyPressed(FIRE);
        display().keyReleased(FIRE);
    }

    static boolean ended() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // True when no MIDlet runs or the current one is not WRAPPER.
        return midlet == null || !midlet.getClass().getName().equals("WRAPPER");
    }

    static void waitForEnd() {
        waitFor("the MIDlet to end", Phone::ended);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static boolean showing(String className) {
        Displayable d = current();
        return d != null && d.getClass().getName().equals(className);
    }

    /** Presses and releases a key, and waits until the event thread has handled both. */
    static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        display().keyReleased(code);
        sync();
    }

    /** Holds a key down for ms, long enough for the game loop to see it. */
    static void hold(int code, long ms) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(ms);
        display().keyReleased(code);
        sync();
    }

    /** Waits until the event thread has handled everything queued before this call. */
    static void sync() throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // callSerially runs after every event queued before it, so the latch opens once those are
        // handled.
        display().getDisplay().callSerially(done::countDown);
        if (!done.await(20, java.util.concurrent.TimeUnit.SECONDS))
            throw new AssertionError("the event thread did not answer");
    }

    static final java.util.List<Integer> vibrations = new Vector<>();

    /** Records the durations the game asks the device to vibrate for. */
    static void recordVibrations() {
        org.microemu.device.Device device = org.microemu.device.DeviceFactory.getDevice();
        // Every call still reaches the real device; this wrapper is never removed.
        org.microemu.device.DeviceFactory.setDevice(ToneMixer.proxy(org.microemu.device.Device.class,
                (p, m, args) -> {
                    if (m.getName().equals("vibrate"))
                        vibrations.add((Integer) args[0]);
                    return m.invoke(device, args);
                }));
    }

    /** Waits up to 20 seconds for the condition; an exception while checking counts as not yet. */
    static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + ", showing "
                        + (ended() ? "no MIDlet" : String.valueOf(current())));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Reading a field before the MIDlet or screen exists just counts as not yet.
     */
    static boolean holds(Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            return false;
        }
    }

    static Vector<?> commands(Displayable d) throws Exception {
        // Displayable's command list is read through its declared method, whatever its access.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<?>) m.invoke(d);
    }

    static Command command(Displayable d, String label) throws Exception {
        for (Object c : commands(d))
            if (((Command) c).getLabel().equals(label))
                return (Command) c;
        return null;
    }

    /** Chooses the command with this label on the current screen, as its soft key does. */
    static void choose(String label) throws Exception {
        Displayable d = current();
        Command c = command(d, label);
        if (c == null)
            throw new AssertionError("no command " + label + " on " + d);
        // Handed to the display as a soft-key press would be.
        display().commandAction(c, d);
    }

    static void waitForCommand(String label) {
        waitFor("command " + label, () -> command(current(), label) != null);
    }

    /** The text of the form's items, one per line; an image item reads as [image]. */
    static String text(Form form) {
        StringBuilder s = new StringBuilder(String.valueOf(form.getTitle()));
        for (int i = 0; i < form.size(); i++) {
            Object item = form.get(i);
            s.append('\n').append(item instanceof javax.microedition.lcdui.StringItem
                    ? ((javax.microedition.lcdui.StringItem) item).getText() : "[image]");
        }
        return s.toString();
    }

    static Class<?> midletClass(String name) throws ClassNotFoundException {
        // Uses the MIDlet's own class loader: the same class on the test class path is a different
        // class with its own statics.
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField sees only one class, so this walks up to inherited fields.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(String className, String name) throws Exception {
        return field(midletClass(className), name).get(null);
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    /** Calls the method of that name on owner, whatever its access. */
    static Object call(Object owner, String name, Object... args) throws Exception {
        // Takes the first method with that name and argument count; primitive arguments are boxed
        // and unboxed by invoke.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner, args);
                }
        throw new NoSuchMethodException(name);
    }

    static void set(String className, String name, Object value) throws Exception {
        field(midletClass(className), name).set(null, value);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }

    /** A record as text; an empty record reads as "". */
    static String record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            byte[] data = rs.getRecord(id);
            return data == null ? "" : new String(data);
        } finally {
            rs.closeRecordStore();
        }
    }

    static boolean storeExists(String name) {
        for (String s : listStores())
            if (s.equals(name))
                return true;
        return false;
    }

    static String[] listStores() {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when there are no stores.
        return stores == null ? new String[0] : stores;
    }

    /** Starts and goes past the ad form with Goto Game to the main menu. */
    static void startToMenu(String adServerUrl) throws Exception {
        start(adServerUrl);
        waitForCommand("Goto Game");
        choose("Goto Game");
        waitForMenu();
    }

    /** Waits for the main menu: MainMenu current and past its splash. */
    static void waitForMenu() {
        // MainMenu state 6 is the menu after the splash.
        waitFor("the main menu", () -> showing("MainMenu") && (Integer) get("MainMenu", "state") == 6);
    }
}
