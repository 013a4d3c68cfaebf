/*
 * Drives the whole MIDlet with emulated keys to check the music, volume and vibration settings,
 * how they are saved, and how they govern tones and vibration during play. The helpers reach the
 * loader's Player by reflection and put proxies in front of it to record volume levels.
 * Phone.recordVibrations records each vibrate duration. ToneMixer.tones counts the tones played.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/**
 * PhoneTest clears the stores before each test and stops the MIDlet and the server after it.
 */
public class LoaderTest extends PhoneTest {
    static Player music() throws Exception {
        return (Player) Phone.get(Phone.get("GameMidlet", "loader"), "player");
    }

    static void waitForMusic(boolean playing) {
        // Phone.waitFor polls for up to 20 seconds, and a failed reflective read counts as not
        // yet.
        Phone.waitFor("the music " + (playing ? "on" : "off"), () -> (music().getState() == Player.STARTED) == playing);
    }

    /** Puts a VolumeControl that records each level in front of the music player. */
    static List<Integer> recordVolume() throws Exception {
        Object loader = Phone.get("GameMidlet", "loader");
        Player player = music();
        List<Integer> levels = new Vector<>();
        // Records each setLevel argument and answers every call with ToneMixer.none for the call's
        // return type.
        VolumeControl volume = ToneMixer.proxy(VolumeControl.class, (p, m, args) -> {
            if (m.getName().equals("setLevel"))
                levels.add((Integer) args[0]);
            return ToneMixer.none(m.getReturnType());
        });
        // Only getControl goes to the recording control. Every other call reaches the real player,
        // so starting, stopping and getState still work through music().
        Phone.set(loader, "player", ToneMixer.proxy(Player.class,
                (p, m, args) -> m.getName().equals("getControl") ? volume : m.invoke(player, args)));
        return levels;
    }

    @Test
    public void settingsToggleMusicAndVibrationStepTheVolumeAndAreSavedForTheNextStart() throws Exception {
        Phone.startToMenu(Phone.NO_SERVER);
        waitForMusic(true);
        List<Integer> levels = recordVolume();
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        // Two FIRE presses on the entry after RIGHT leave vibration off.
        assertEquals(false, Phone.get("MainMenu", "vibrationOn"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        waitForMusic(false);
        Phone.key(Phone.RIGHT);
        waitForMusic(true);
        // Moves to the volume row, then presses RIGHT 11 times and LEFT 21 times.
        Phone.key(Phone.DOWN);
        for (int i = 0; i < 11; i++)
            Phone.key(Phone.RIGHT);
        for (int i = 0; i < 21; i++)
            Phone.key(Phone.LEFT);
        // One setLevel at 50 comes before the volume keys. Each step is 5 within 0 to 100: 10
        // steps reach 100, and the 11th press still sets 100. Then 20 steps reach 0, and the 21st
        // press sets 0 again.
        List<Integer> expected = new ArrayList<>(Arrays.asList(50));
        for (int level = 55; level <= 100; level += 5)
            expected.add(level);
        expected.add(100);
        for (int level = 95; level >= 0; level -= 5)
            expected.add(level);
        expected.add(0);
        assertEquals(expected, levels);
        Phone.key(Phone.UP);
        Phone.key(Phone.LEFT);
        waitForMusic(false);
        // Leaves the settings for the menu, which writes the settings record checked below.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForMenu();

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(saved);
        // Record 1 of store A holds a boolean, an int and a boolean, all false or zero as set
        // above. It is compared as text because Phone.record returns text.
        out.writeBoolean(false);
        out.writeInt(0);
        out.writeBoolean(false);
        assertEquals(new String(saved.toByteArray()), Phone.record("A", 1));

        Phone.stop();
        // A fresh start loads the saved settings. 300 ms later the music has still not started.
        Phone.startToMenu(Phone.NO_SERVER);
        assertEquals(false, Phone.get("MainMenu", "musicOn"));
        assertEquals(0, Phone.get("MainMenu", "musicVolume"));
        assertEquals(false, Phone.get("MainMenu", "vibrationOn"));
        Thread.sleep(300);
        assertNotEquals(Player.STARTED, music().getState());
    }

    /** Puts an item on the zeppelin through the game's own drop, and waits until it is collected. */
    static void dropItemOnZeppelin(Object screen) throws Exception {
        Object player = Phone.get(screen, "player");
        // Drops 2 pixels right of the player's position, so the zeppelin collects the item.
        int x = Game.num(player, "x") + 2, y = Game.num(player, "y");
        Object item;
        // spawnDrop can return null, so it is called again until it returns an item.
        while ((item = Phone.call(screen, "spawnDrop", x, y)) == null) {
        }
        Object dropped = item;
        Phone.waitFor("the item", () -> !Game.flag(dropped, "live"));
    }

    @Test
    public void playSoundsTonesAndVibratesOnlyWhileTheyAreOn() throws Exception {
        Phone.startToMenu(Phone.NO_SERVER);
        Phone.recordVibrations();
        waitForMusic(true);
        Phone.key(Phone.FIRE);
        Object screen = Game.screen();
        Game.calm(screen);
        waitForMusic(false);

        int before = ToneMixer.tones.get();
        Game.breakBlock(screen, Game.weakestTopBlock(screen));
        Phone.waitFor("the block tone", () -> ToneMixer.tones.get() > before);
        int afterBlock = ToneMixer.tones.get();
        dropItemOnZeppelin(screen);
        Phone.waitFor("the item tone", () -> ToneMixer.tones.get() > afterBlock);

        Object block = Game.weakestTopBlock(screen);
        // Putting the player 10 pixels above the weakest top block loses a life.
        Phone.call(Phone.get(screen, "player"), "setPosition", Game.num(block, "x"), Game.num(block, "y") - 10);
        Game.waitForMessage(screen, "life lost!");
        // By now the device has vibrated twice, for 200 ms and then 500 ms.
        assertEquals(Arrays.asList(200, 500), Phone.vibrations);
        Game.dismiss(screen);

        // Holds the soft key for 80 ms, long enough for the game loop to see it, and returns to
        // the menu with the music playing again.
        Phone.hold(Phone.SOFT1, 80);
        Phone.waitForMenu();
        waitForMusic(true);
        Phone.key(Phone.FIRE);
        screen = Game.screen();
        Game.calm(screen);
        waitForMusic(false);

        Phone.set("MainMenu", "musicOn", false);
        Phone.set("MainMenu", "vibrationOn", false);
        Thread.sleep(300);
        int tones = ToneMixer.tones.get();
        Game.breakBlock(screen, Game.weakestTopBlock(screen));
        dropItemOnZeppelin(screen);
        Phone.set(screen, "shotsLeft", 0);
        Game.waitForMessage(screen, "out of ammo!");
        // With music and vibration off, the block, the item and running out of ammo add no tones
        // and no vibrations.
        assertEquals(tones, ToneMixer.tones.get());
        assertEquals(2, Phone.vibrations.size());

        Phone.set("MainMenu", "vibrationOn", true);
        Game.dismiss(screen);
        // With one life left and no shots, the game ends. With vibration on again, this adds
        // vibrations of 500 ms and then 1000 ms.
        Phone.set("GameMidlet", "lives", 1);
        Phone.set(screen, "shotsLeft", 0);
        Game.waitForMessage(screen, "game over!");
        assertEquals(Arrays.asList(200, 500, 500, 1000), Phone.vibrations);
    }
}
