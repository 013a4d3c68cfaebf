/*
 * Runs the whole ad flow in the emulator against a local ad server that serves the PNGs of a
 * temporary folder. Each test checks the form, the AdCache record stores and the server log. As
 * these tests use them, names starting with st are start ads and names starting with en are exit
 * ads. Each test starts the app through Phone and reads the stores to see what was cached, counted
 * and logged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class AdFlowTest extends PhoneTest {
    /**
     * Copies the one test PNG under each given name and adds an options file whose About entry
     * becomes a menu command.
     */
    static File ads(String... names) throws Exception {
        File folder = Files.createTempDirectory("ads").toFile();
        for (String name : names)
            Files.copy(new File("stubs/ads/mx-placeholder.png").toPath(), new File(folder, name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        Files.write(new File(folder, "options.txt").toPath(), "About=Served by the stand-in.\n".getBytes());
        return folder;
    }

    @Test
    public void firstStartDownloadsShowsReportsThenGotoGameStoresAndStarts() throws Exception {
        Phone.startServer(ads("en-exit.png", "st-start.png"));
        Phone.start(Phone.adServer());
        Phone.waitForCommand("Goto Game");
        Form form = (Form) Phone.current();
        // Both ads were downloaded, but only the start ad is shown.
        assertEquals(1, form.size());
        assertTrue(form.get(0) instanceof ImageItem);
        assertTrue(Phone.storeExists("AdCacheTOC"));
        assertTrue(Phone.storeExists("AdCache1"));
        // The second ad's store is not written yet; it appears only after Goto Game.
        assertFalse(Phone.storeExists("AdCache2"));
        // Goto Game waits for the report, so by now the log is already empty.
        assertEquals("", Phone.record("AdCacheTOC", 5));
        Phone.waitFor("the report", () -> Phone.serverLog.toString().contains("log i=t2-1@"));

        Phone.choose("Goto Game");
        Phone.waitForMenu();
        assertEquals("2", Phone.record("AdCache2", 4));
        assertEquals("st", Phone.record("AdCache2", 3));
    }

    @Test
    public void laterStartsShowTheCachedAdUntilItsShowingsAreUsedUp() throws Exception {
        Phone.startServer(ads("st-start.png"));
        Phone.startToMenu(Phone.adServer());
        Phone.stop();
        Phone.stopServer();

        // Showings 2 and 3 come from the cache with the server stopped; record 4 counts the
        // showings left down to 1, then 0.
        for (int showing = 2; showing <= 3; showing++) {
            Phone.start(Phone.adServer());
            Phone.waitForCommand("Goto Game");
            // The report cannot reach the stopped server: its error is shown under the ad.
            Form form = (Form) Phone.current();
            assertTrue(form.get(0) instanceof ImageItem);
            assertTrue(Phone.text(form), Phone.text(form).contains("\nError: "));
            assertEquals(Integer.toString(3 - showing), Phone.record("AdCache1", 4));
            // The failed reports keep each showing's entry in the log.
            assertTrue(Phone.record("AdCacheTOC", 5).contains("i=t1-" + showing + "@"));
            Phone.stop();
        }

        // With no showings left, the start goes straight to the menu and the ad's store is
        // deleted.
        Phone.start(Phone.adServer());
        Phone.waitForMenu();
        assertFalse(Phone.storeExists("AdCache1"));
    }

    @Test
    public void aStartAfterTheIntervalDownloadsTheAdsAnew() throws Exception {
        Phone.startServer(ads("st-start.png"));
        Phone.startToMenu(Phone.adServer());
        Phone.stop();
        long cached = Long.parseLong(Phone.record("AdCacheTOC", 6));
        // Moves the cache time back by the interval plus one second, so intervalPassed is true on
        // the next start.
        byte[] past = Long.toString(cached - Long.parseLong(Phone.record("AdCacheTOC", 7)) - 1000).getBytes();
        RecordStore toc = RecordStore.openRecordStore("AdCacheTOC", false);
        toc.setRecord(6, past, 0, past.length);
        toc.closeRecordStore();
        Phone.serverLog.setLength(0);

        Phone.start(Phone.adServer());
        Phone.waitForCommand("Goto Game");
        assertTrue(((Form) Phone.current()).get(0) instanceof ImageItem);
        // The server logged a fresh download with new transaction IDs.
        assertTrue(Phone.serverLog.toString(), Phone.serverLog.toString().contains(": st t2-1,t2-2,t2-3"));
        Phone.waitFor("the new ad's report", () -> Phone.serverLog.toString().contains("log i=t2-1@"));
        assertTrue(Long.parseLong(Phone.record("AdCacheTOC", 6)) > cached);
    }

    @Test
    public void exitEndsAtOnceWithoutAnExitAdAndElseAfterIt() throws Exception {
        File folder = ads("st-start.png");
        Phone.startServer(folder);
        Phone.startToMenu(Phone.adServer());
        // Without an exit ad, exit ends the app at once.
        Phone.exitFromMenu();
        Phone.waitForEnd();

        Phone.clearStores();
        // An exit ad is now served, so exit shows it and waits for the user's Exit.
        Files.copy(new File(folder, "st-start.png").toPath(), new File(folder, "en-exit.png").toPath());
        Phone.startToMenu(Phone.adServer());
        Phone.exitFromMenu();
        Phone.waitFor("the exit ad", () -> Phone.showing("AdManager"));
        Form form = (Form) Phone.current();
        assertTrue(form.get(0) instanceof ImageItem);
        assertEquals("2", Phone.record("AdCache1", 4));
        assertFalse(Phone.ended());
        Phone.choose("Exit");
        Phone.waitForEnd();
    }

    @Test
    public void deniedNetworkAccessAsksToAllowItWithGotoGame() throws Exception {
        ProxySelector proxies = ProxySelector.getDefault();
        // Every network use is refused with a SecurityException, as if the user denied access; the
        // default selector is restored in finally so later tests connect normally.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                throw new SecurityException("network access denied");
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            Phone.start(Phone.NO_SERVER);
            Phone.waitForCommand("Goto Game");
            assertEquals("Info\nPlease allow network access.", Phone.text((Form) Phone.current()));
        } finally {
            ProxySelector.setDefault(proxies);
        }
    }

    @Test
    public void serverMenuOptionsBecomeCommandsThatShowTheirHelp() throws Exception {
        Phone.startServer(ads("st-start.png"));
        Phone.start(Phone.adServer());
        // Goto Game comes after showAds has queued the form; once that has run, it cannot replace the alert.
        Phone.waitForCommand("Goto Game");
        Phone.sync();
        Phone.choose("About");
        Phone.waitFor("the help alert", () -> Phone.showing("javax.microedition.lcdui.Alert"));
        // The help text comes from the options file written by ads.
        assertEquals("Served by the stand-in.", ((Alert) Phone.current()).getString());
    }
}
