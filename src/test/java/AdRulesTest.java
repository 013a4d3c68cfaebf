/*
 * Tests AdCache's selection and transaction ID rotation and LimitedInputStream, with parts built
 * by hand instead of downloaded. The class setup clears the stores and starts the app without a
 * server, so a MIDlet is current for the AdManager each test builds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The rules the ad flow rests on, run on the ad library's classes inside a started emulator.
 */
public class AdRulesTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.clearStores();
        Phone.start(Phone.NO_SERVER);
        Phone.waitForCommand("Goto Game");
    }

    /**
     * Feeds one ad part with the given headers and a three-byte body; a null expiry leaves the
     * ExpiryDate header out.
     */
    static void receive(AdCache cache, String placement, String count, String ids, String expiry)
            throws Exception {
        Hashtable<String, String> headers = new Hashtable<>();
        headers.put("Count", count);
        headers.put("TransactionIDs", ids);
        headers.put("GamePlacement", placement);
        if (expiry != null)
            headers.put("ExpiryDate", expiry);
        cache.receiveAd(headers, "image/png", 3, new ByteArrayInputStream(new byte[] {1, 2, 3}));
    }

    /**
     * An options part with ConcurrentAds 5 goes last, then the cache is committed.
     */
    static void commit(AdCache cache) throws Exception {
        Hashtable<String, String> options = new Hashtable<>();
        options.put("ConcurrentAds", "5");
        cache.receiveAd(options, "application/vnd.hovr.menu+options", 1,
                new ByteArrayInputStream(new byte[] {0}));
        cache.commitCache();
    }

    static byte[] select(AdCache cache, int maxAds, boolean start) throws Exception {
        // selectAds is private, so it is called by reflection on the candidate IDs 1 to 5.
        Method m = AdCache.class.getDeclaredMethod("selectAds", byte[].class, int.class, boolean.class);
        m.setAccessible(true);
        return (byte[]) m.invoke(cache, new byte[] {1, 2, 3, 4, 5}, maxAds, start);
    }

    @Test
    public void adsAreSelectedByShowingsLeftExpiryPlacementAndConcurrentAds() throws Exception {
        AdCache cache = new AdCache(new AdManager(MIDletBridge.getCurrentMIDlet()));
        cache.beginCache();
        receive(cache, "st", "2", "a", null);
        receive(cache, "en", "2", "b", null);
        receive(cache, "mx", "2", "c", Long.toString(System.currentTimeMillis() - 1000));
        receive(cache, "mx", "2", "d", null);
        receive(cache, "mx", "0", "e", null);
        commit(cache);

        // Ad 3 has expired and ad 5 has a count of 0. So start gets 1 (st) and 4 (mx), exit gets 2
        // (en) and 4, and a limit of 1 keeps either one of the start pair.
        assertArrayEquals(new byte[] {1, 4}, select(cache, 10, true));
        assertArrayEquals(new byte[] {2, 4}, select(cache, 10, false));
        byte[] one = select(cache, 1, true);
        assertEquals(1, one.length);
        assertTrue(one[0] == 1 || one[0] == 4);
    }

    @Test
    public void eachShowingLogsTheNextTransactionIdThenFallsBackToTheFirst() throws Exception {
        AdManager adman = new AdManager(MIDletBridge.getCurrentMIDlet());
        AdCache cache = new AdCache(adman);
        cache.beginCache();
        // The IDs are given as "a, b,c"; the logged IDs carry no spaces, and the fourth showing
        // wraps back to a.
        receive(cache, "st", "3", "a, b,c", null);
        commit(cache);
        for (String id : new String[] {"a", "b", "c", "a"}) {
            cache.loadAd(adman, "AdCache1");
            assertEquals(id, Phone.get(adman, "transactionId"));
        }
    }

    @Test
    public void aPartReadThroughLimitedInputStreamStopsAtItsSize() throws Exception {
        ByteArrayInputStream source = new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9});
        LimitedInputStream part = new LimitedInputStream(source, 4);
        byte[] buf = new byte[10];
        // Reads stop at the limit of 4 even though the buffer has room for 10, and the source then
        // yields its fifth byte.
        assertEquals(4, part.read(buf, 0, 10));
        assertEquals(-1, part.read());
        assertEquals(-1, part.read(buf, 0, 10));
        assertEquals(5, source.read());

        LimitedInputStream skipped = new LimitedInputStream(source, 3);
        // A skip of 100 is capped at the 3 bytes left, so after 6, 7 and 8 the source gives 9.
        assertEquals(3, skipped.skip(100));
        assertEquals(3, skipped.getPosition());
        assertEquals(9, source.read());
    }
}
