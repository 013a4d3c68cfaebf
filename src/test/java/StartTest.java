/*
 * These tests start the emulator with no server, wait for the "Goto Game" command on the info
 * form, choose it and wait for the menu. Both tests then use menuRuns to check that one menu run
 * is pending on the event thread. menuRuns swaps the loader's player for a counting proxy, queues
 * two nested serial tasks, and puts the player back. The second test also presses fire during the
 * splash, then pauses and resumes the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class StartTest extends PhoneTest {
    /**
     * The runs of the menu canvas waiting on the event thread: each menu run asks the music player
     * its state once, and a run queued behind them sees how many went before it.
     */
    static int menuRuns() throws Exception {
        Object loader = Phone.get("GameMidlet", "loader");
        Player player = (Player) Phone.get(loader, "player");
        AtomicInteger asked = new AtomicInteger();
        // The proxy forwards every call to the saved player and counts only getState, so the
        // game's behaviour is unchanged while its runs are tallied.
        Phone.set(loader, "player", ToneMixer.proxy(Player.class, (p, m, args) -> {
            if (m.getName().equals("getState"))
                asked.incrementAndGet();
            return m.invoke(player, args);
        }));
        int[] runs = new int[1];
        CountDownLatch done = new CountDownLatch(1);
        Phone.display().getDisplay().callSerially(() -> {
            // Zeroing inside the first task drops counts from earlier runs. The inner task is
            // queued behind any menu run queued meanwhile, so it reads how many ran in between:
            // one pending chain gives 1, two chains give 2.
            asked.set(0);
            Phone.display().getDisplay().callSerially(() -> {
                runs[0] = asked.get();
                done.countDown();
            });
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Putting the saved player back keeps the counting proxy out of later steps.
        Phone.set(loader, "player", player);
        return runs[0];
    }

    @Test
    public void startWithoutAdServerShowsInfoThenGotoGameOpensMenu() throws Exception {
        Phone.start(Phone.NO_SERVER);
        Phone.waitForCommand("Goto Game");
        String form = Phone.text((Form) Phone.current());
        assertTrue(form, form.startsWith("Info\nPlease press Goto Game to continue."));

        Phone.choose("Goto Game");
        Phone.waitForMenu();
        assertNotNull(Phone.get("GameMidlet", "spriteSheet"));
        assertEquals(1, menuRuns());
    }

    @Test
    public void fireDuringTheSplashAndAPauseAndResumeKeepOneChainOfMenuRuns() throws Exception {
        Phone.start(Phone.NO_SERVER);
        Phone.waitForCommand("Goto Game");
        // Looks between the runs of the event thread for the splash, and presses fire on it.
        Runnable[] fireOnSplash = new Runnable[1];
        fireOnSplash[0] = () -> {
            // Until MainMenu shows with state 1, the task queues itself again behind the event
            // thread's other work, so fire is pressed on the first run that sees that state.
            if (Phone.holds(() -> Phone.showing("MainMenu") && (Integer) Phone.get("MainMenu", "state") == 1))
                Phone.holds(() -> Phone.call(Phone.current(), "keyPressed", Phone.FIRE) == null);
            else
                Phone.display().getDisplay().callSerially(fireOnSplash[0]);
        };
        Phone.display().getDisplay().callSerially(fireOnSplash[0]);
        Phone.choose("Goto Game");
        Phone.waitForMenu();
        // This checks that the splash was left before its frame count reached 25.
        assertTrue((Integer) Phone.get(Phone.current(), "splashFrame") < 25);
        assertEquals(1, menuRuns());

        // A pause and resume through MIDletBridge, followed by a sync, must not start a second
        // chain of menu runs.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Phone.sync();
        assertEquals(1, menuRuns());
    }
}
