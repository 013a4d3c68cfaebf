/*
 * Caches downloaded ads in MIDP record stores so they can be shown later. A table-of-contents
 * store "AdCacheTOC" holds numbered records: 1 version, 2 impression key, 3 tracking url, 4 ad
 * ids, 5 entry log, 6 cache time, 7 interval, 8 concurrent-ads limit, 9 report limit, 10 an
 * integer reset to 0, and 11 menu data. Each ad lives in a store named "AdCache" plus its id.
 * During download, beginCache must run first, then receiveAd for each item, then commitCache.
 * Afterwards loadCachedAds picks the ads to show, and loadAd reads each one and uses up one
 * showing.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AdCache
        implements AdListener, TaskListener {
    private final AdManager owner;
    /**
     * Last id handed to a received ad; it is incremented before use, so the first ad gets id 1.
     */
    private byte adCount;
    /**
     * Set by commitCache from the ShowAdsImmediately header and read by onFinish to decide whether
     * ads appear before the game starts.
     */
    private boolean showImmediately;
    /**
     * Headers of the menu item; commitCache reads its settings from them, so a menu item must
     * arrive before commitCache.
     */
    private Hashtable headers;
    private byte[] menuData;
    /**
     * Background save of the latest ad not kept in memory; waitForWorker joins it before another
     * save starts or the cache is committed.
     */
    private RecordSaveThread worker;
    /**
     * In-memory saves for "mx" and "st" placed ads, keyed by store name; loadAd and selectAds look
     * here before opening a store.
     */
    private Hashtable adCache = new Hashtable();
    /**
     * Ids received since beginCache, written as record 4 by commitCache; null outside that window.
     */
    private Vector cacheIds;

    /**
     * Appends "chr=str@millis" to the space-separated log in record 5, so "a=0@100" becomes
     * "a=0@100 a=0@250". The TOC store is opened without create, so with no cache nothing is
     * logged and the exception is dropped.
     */
    public static void saveEntry(char chr, String str) {
        if (str == null)
            return;

        RecordStore adRecords = null;

        try {
            adRecords = RecordStore.openRecordStore("AdCacheTOC", false);
            StringBuffer strb;
            // An empty or missing record 5 reads as "", so the first entry gets no leading space.
            strb = new StringBuffer(AdCache.readString(adRecords, 5, ""));

            if (strb.length() > 0) {
                strb.append(' ');
            }

            strb.append(chr).append(
                    '=').append(
                    str).append('@').append(new Date().getTime());

            AdCache.writeString(adRecords, 5, strb.toString());
        } catch (RecordStoreException e) {
        } finally {
            AdManager.closeStore(adRecords);
        }
    }

    /**
     * True only if the TOC store exists and records 1 to 3 all hold data; any failure yields
     * false.
     */
    public static boolean hasCachedAds() {
        RecordStore adRecords = null;
        try {
            adRecords = RecordStore.openRecordStore("AdCacheTOC", false);
            return readString(adRecords, 1, null) != null &&
                    readString(adRecords, 2, null) != null &&
                    readString(adRecords, 3, null) != null;
        } catch (RecordStoreException ex) {
        } finally {
            AdManager.closeStore(adRecords);
        }
        return false;
    }

    /**
     * Returns version, impression key and tracking url in record order 1 to 3, with null for an
     * empty record, or null if the TOC store is absent. saveTocFields takes the url before the key
     * but stores the key in record 2.
     */
    public static String[] readTocFields() {
        RecordStore adRecords = null;
        try {
            adRecords = RecordStore.openRecordStore("AdCacheTOC", false);
            return new String[] {
                    readString(adRecords, 1, null),         // version
                    readString(adRecords, 2, null),         // impression key
                    readString(adRecords, 3, null), // tracking url
                    };
        } catch (RecordStoreException ex) {
        } finally {
            AdManager.closeStore(adRecords);
        }
        return null;
    }

        /**
         * Wraps the menu bytes of record 11 in a stream; returns null when the store or record is
         * missing or empty. The bytes are already in memory, so closing the store in finally does
         * not affect the returned stream.
         */
        public static DataInputStream openTocStream () {
            RecordStore adRecords = null;
            try {
                adRecords =
                        RecordStore.openRecordStore("AdCacheTOC", false);
                byte[] data = readBytes(adRecords, 11, null);
                if (data == null) {
                    return null;
                }

                return new DataInputStream(new ByteArrayInputStream(data));

            }
            catch (Exception ex) {
                return null;
            }
            finally {
                AdManager.closeStore(adRecords);
            }
        }

        /**
         * Shows cached ads through adman and returns true when any pass selectAds; st tells
         * whether this is game start. Record 8 caps how many are shown, and a missing or
         * unparsable value gives 1.
         */
        public final boolean loadCachedAds (AdManager adman, boolean st)
        {
            RecordStore adRecords = null;
            try {
                // Open up a recordstore and read in the current state.
                adRecords = RecordStore.openRecordStore("AdCacheTOC", false);

                int maxAds = readInt(adRecords, 8, 1);
                byte[] allAds = readBytes(adRecords, 4, null);
                byte[] ads = selectAds(allAds, maxAds, st);
                // With no showable ad, every per-ad store listed in record 4 is deleted.
                if (ads.length == 0) {
                    if (allAds != null) {
                        for (int i = 0; i < allAds.length; i++) {
                            RecordStore.deleteRecordStore("AdCache" + allAds[i]);
                        }
                    }
                    return false;
                }
                adman.showAds(ads, st);
                return true;
            } catch (RecordStoreFullException ex) {
                adman.handleError(ex);
                return false;
            } catch (RecordStoreNotFoundException ex) {
                //No code here to warn about nonexistent record store.
            } catch (RecordStoreException ex) {
                adman.handleError(ex);
                return false;

            } finally {
                AdManager.closeStore(adRecords);
            }
            // Reached only when the TOC store or a listed ad store does not exist.
            return false;
        }

        /**
         * Returns {mime type, data} for one ad and uses up one of its showings. The remaining
         * count is decremented and saved, and the matching transaction id is passed to
         * adman.setID. Ads held in adCache are updated in memory instead of in their store.
         */
        public final Object[] loadAd (AdManager adman, String recordName) {
            RecordSaveThread record = (RecordSaveThread) adCache.get(recordName);
            String ids, mime;
            byte[] data;
            int count;
            if (record == null) {
                RecordStore adRecords = null;
                try {
                    // Open up a recordstore and read in the current state.
                    adRecords =
                            RecordStore.openRecordStore(recordName, false);

                    // A missing or unparsable count reads as 1, so it becomes 0 here.
                    count = readInt(adRecords, 4, 1) - 1;
                    writeInt(adRecords, 4, count);

                    ids = readString(adRecords, 2, null);
                    mime = readString(adRecords, 6, null);
                    data = readBytes(adRecords, 7, null);

                } catch (RecordStoreException ex) {
                    adman.handleError(ex);
                    return null;
                } finally {
                    AdManager.closeStore(adRecords);
                }
            } else {
                count = AdCache.parseInt(record.count, 1 /* minValid */);
                count--;
                record.count = Integer.toString(count);
                ids = record.transactionIds;
                mime = record.type;
                data = record.blobData;
            }
            if (ids != null) {
                int pos = 0;
                Vector idvec = new Vector();
                StringBuffer buf = new StringBuffer();
                char ch;
                //split the comma separated id list
                for (int i = 0; i < ids.length(); i++) {
                    if ( (ch = ids.charAt(i)) == ',') {
                        idvec.addElement(buf.toString());
                        buf.setLength(0);
                    }
                    else
                        buf.append(ch);
                }
                idvec.addElement(buf.toString());
                // Ids are used in order as the count falls: with "a,b,c" and a stored count of 3,
                // count becomes 2 and pos 3-2-1=0 picks "a", then "b", then "c".
                pos = idvec.size() - count - 1;
                // Counts larger than the list, or a stored count of 0 (giving pos equal to the
                // list size), fall back to the first id.
                if (pos >= idvec.size() || pos < 0) {
                    pos = 0;
                }
                adman.setID( ((String) idvec.elementAt(pos)).trim());
            }

            // When read from a store, either value is null if its record is missing or empty.
            return new Object[] {mime, data};
        }

        /**
         * Filters ids to showable ads and, when more remain than maxAds, picks maxAds of them at
         * random without repeats. An ad is showable if its count is above 0 and it has not
         * expired; "st" placed ads only qualify at start, "en" placed ads only when not at start,
         * and other placements at any time.
         */
        private byte[] selectAds (byte[] allAds, int maxAds, boolean st) {
            if (allAds == null)
                return new byte[0];
            long now = new Date().getTime();
            RecordStore adRecords = null;
            Vector cached = new Vector();
            for (int i = 0; i < allAds.length; i++) {
                byte id = allAds[i];
                String recordName = "AdCache" + id;
                int count = 0;
                String placement = null;
                long endTime = 0L;
                RecordSaveThread record = (RecordSaveThread) adCache.get(recordName);
                // A store that cannot be read leaves count at 0, so that ad is dropped.
                if (record == null) {
                    try {
                        adRecords = RecordStore.openRecordStore(recordName, false);
                        count = readInt(adRecords, 4, 1);
                        placement = readString(adRecords, 3, null);
                        // No expiry record means Long.MAX_VALUE, so the ad never expires.
                        endTime = readLong(adRecords, 5, Long.MAX_VALUE);
                    } catch (RecordStoreException ex) {
                    } finally {
                        AdManager.closeStore(adRecords);
                    }
                } else {
                    count = AdCache.parseInt(record.count, 1 /* minValid */);
                    endTime = AdCache.parseLong(record.expiryDate, Long.MAX_VALUE);
                    placement = record.placement;
                }
                boolean valid = count > 0 && endTime >= now &&
                        (!"st".equals(placement) || st) &&
                        (!"en".equals(placement) || !st);
                if (valid) {
                    cached.addElement(new Byte(id));
                }
            }
            // Three valid ads with maxAds 2 go to the random pick below; with maxAds 3 or more,
            // all are returned in list order.
            if (maxAds >= cached.size()) {
                return toByteArray(cached);
            }
            Vector maxCached = new Vector();
            Random rand = new Random();
            for (int i = 0; i < maxAds; i++) {
                Byte selected;
                // Redraws until the pick is not yet in maxCached.
                do {
                    selected = (Byte) cached.elementAt(AdManager.randomIndex(rand,
                            cached.size()));
                } while (maxCached.contains(selected));
                maxCached.addElement(selected);
            }
            return toByteArray(maxCached);
        }

        /**
         * Parses record recd as an int; a missing record or non-numeric text gives 1.
         */
        private static int readInt (RecordStore adRecords, int recd,
                                    int minValid) {
            return parseInt(readString(adRecords, recd, null), 1);
        }

        /**
         * Returns the raw record bytes, or null when the record is missing or empty, or the id is
         * invalid.
         */
        private static byte[] readBytes (RecordStore adRecords, int recd,
                                         byte[] ifNoData) {
            try {
                return adRecords.getRecord(recd);
            } catch (Exception ex) {
                return null;
            }
        }

        /**
         * Falls back to minValid for null or non-numeric text.
         */
        private static int parseInt (String str, int minValid) {
            try {
                return Integer.parseInt(str);
            } catch (Exception ex) {
                return minValid;
            }
        }

        public static long readLong (RecordStore adRecords, int recd,
                                     long minValid) {
            return parseLong(readString(adRecords, recd, null), minValid);
        }

        private static long parseLong (String str, long minValid) {
            try {
                return Long.parseLong(str);
            } catch (Exception ex) {
                return minValid;
            }
        }

        /**
         * Decodes the record with the platform default encoding, matching writeString. An empty
         * record comes back null from getRecord, so new String throws and ifNoData is returned; a
         * "" written by writeString therefore reads back as ifNoData.
         */
        public static String readString (RecordStore adRecords, int recd,
                                         String ifNoData) {
            try {
                return new String(adRecords.getRecord(recd));
            } catch (Exception ex) {
                return ifNoData;
            }
        }

        /**
         * Creates the TOC store if needed and writes version, impression key and tracking url to
         * records 1, 2 and 3. Returns false, with nothing written, if any of them is null.
         */
        public static boolean saveTocFields (String version, String trackingUrl,
                                             String impKey) throws RecordStoreException {
            if (version == null || trackingUrl == null || impKey == null) {
                return false;
            }
            RecordStore adRecords = null;
            try {
                // Open up a recordstore and create a new one if necessary.
                adRecords =
                        RecordStore.openRecordStore("AdCacheTOC", true);
                writeString(adRecords, 1, version); // version
                writeString(adRecords, 2, impKey);   // impression key
                writeString(adRecords, 3, trackingUrl); // tracking url
                return true;
            } finally {
                AdManager.closeStore(adRecords);
            }
        }

        /**
         * Writes data as record recd, treating null as empty. RMS ids start at 1 and are handed
         * out in order, so an existing record is overwritten and a missing one is reached by
         * adding empty filler records first. On a fresh store (next id 1), writing record 4 adds
         * ids 1 to 3 empty, then the data as 4.
         */
        public static void writeRecord (RecordStore adRecords, int recd,
                                        byte[] data) throws RecordStoreException {
            if (data == null) {
                data = new byte[0];
            }
            if (adRecords.getNextRecordID() > recd) {
                adRecords.setRecord(recd, data, 0, data.length);
                return;
            }
            while (adRecords.getNextRecordID() < recd) {
                try {
                    adRecords.addRecord(new byte[0], 0, 0);
                } catch (RecordStoreException ex) {
                    throw new RecordStoreException(
                            "Failed at addRecord part 1.\n\n" + ex);
                }
            }
            try {
                adRecords.addRecord(data, 0, data.length);
            } catch (RecordStoreException ex) {
                throw new RecordStoreException(
                        "Failed at addRecord part 2.\n\n" + ex);
            }
        }

        private static void writeInt (RecordStore adRecords, int recd, int val)
                throws RecordStoreException {
            writeString(adRecords, recd, Integer.toString(val));
        }

        /**
         * A null string becomes an empty record.
         */
        public static void writeString (RecordStore adRecords, int recd,
                                        String str) throws RecordStoreException {
            byte[] data = null;
            if (str != null) {
                data = str.getBytes();
            }
            writeRecord(adRecords, recd, data);
        }

        private static byte[] toByteArray (Vector v) {
            byte[] arr = new byte[v.size()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = ( (Byte) v.elementAt(i)).byteValue();
            }
            return arr;
        }

        public AdCache (AdManager adman) {
            owner = adman;
        }

        /**
         * Handles one downloaded item. A menu item keeps its headers and body for commitCache. An
         * ad item is packed into one blob (the AdManager.HEADER bytes, each header as a UTF key
         * and value, an empty UTF ending the headers, the type, the size, then the body) and
         * handed to a RecordSaveThread under the next id.
         */
        public final void receiveAd (Hashtable headers, String type, long size,
                               InputStream in) throws IOException {
            // The body is later held in one array, so its size must fit an int.
            if (size < 0 || size > Integer.MAX_VALUE) {
                throw new IOException("Invalid content length: " + size);
            }
            if (type.equals("application/vnd.hovr.menu+options")) {
                this.headers = headers;
                menuData = new byte[ (int) size];
                AdManager.readFully(in, 0, menuData);
            } else if (type.equals("application/vnd.hovr.binary+xhtml") ||
                    type.startsWith("image")) {
                String count = (String) headers.get("Count");
                String idlist = (String) headers.get("TransactionIDs");
                String placement = (String) headers.get("GamePlacement");
                String endTime = (String) headers.get("ExpiryDate");
                ExposedByteStream bos = new ExposedByteStream(headers.size() *
                        30);
                DataOutputStream dos = new DataOutputStream(bos);
                for (int i = 0; i < AdManager.HEADER.length; i++) {
                    dos.writeByte(AdManager.HEADER[i]);
                }
                for (Enumeration e = headers.keys(); e.hasMoreElements(); ) {
                    String key = (String) e.nextElement();
                    String value = (String) headers.get(key);
                    dos.writeUTF(key);
                    dos.writeUTF(value);
                }
                dos.writeUTF("");
                dos.writeUTF(type);
                dos.writeLong(size);
                // The blob also needs the packed header bytes plus 64 spare bytes, so the total is
                // checked against Integer.MAX_VALUE before allocating.
                if (size > (long) Integer.MAX_VALUE - bos.getCount() - 64) {
                    throw new IOException("Invalid content length: " + size);
                }
                byte[] a = new byte[bos.getCount() + (int) size + 64];
                System.arraycopy(bos.getBuffer(), 0, a, 0, bos.getCount());
                // Body bytes are placed right after the packed header, at offset bos.getCount().
                AdManager.readFully(in, bos.getCount(), a);
                adCount++;
                cacheIds.addElement(new Byte(adCount));
                RecordSaveThread save = new RecordSaveThread("AdCache" +
                        adCount, owner.getContext(), idlist,
                        placement, count, endTime, type, a);
                // "mx" and "st" ads stay in memory until runAdTasks runs them. Other ads are saved
                // now on a background thread, only after the previous save has finished, so at
                // most one runs at a time.
                if ("mx".equals(placement) || "st".equals(placement)) {
                    adCache.put("AdCache" + adCount, save);
                } else {
                    waitForWorker();
                    worker = save;
                    worker.start();
                }
            }
        }

        /**
         * Waits for the last background save, then writes the ids, an empty log, the current time
         * and the menu item's settings into the TOC. Any failure becomes a RuntimeException. The
         * batch state is cleared either way, so beginCache is needed before the next batch.
         */
        public final void commitCache () {
            waitForWorker();
            RecordStore adRecords = null;
            try {
                adRecords =
                        RecordStore.openRecordStore("AdCacheTOC", true);
                writeRecord(adRecords, 4, toByteArray(cacheIds)); // ids
                writeString(adRecords, 5, ""); // entry log
                writeString(adRecords, 6, Long.toString(new Date().getTime())); // cache time
                writeString(adRecords, 7, (String) headers.get("Interval"));
                writeString(adRecords, 8,
                            (String) headers.get("ConcurrentAds")); // maxCount
                writeString(adRecords, 9,
                            (String) headers.get("MaxReports"));   // maxReports
                writeInt(adRecords, 10, 0);
                writeRecord(adRecords, 11, menuData);
                // A missing header defaults to true.
                showImmediately = AdManager.parseBoolean((String) headers.get(
                        "ShowAdsImmediately"), true);
            } catch (RecordStoreException ex) {
                throw new RuntimeException("Failed to create record store.\n\n" +
                        ex.toString());
            } catch (Exception ex) {
                throw new RuntimeException(
                        "Error encountered caching ads.\n\n" + ex.toString());
            } finally {
                menuData = null;
                headers = null;
                cacheIds = null;
                AdManager.closeStore(adRecords);
            }
        }

        /**
         * Starts a new batch; this must precede receiveAd, which appends to cacheIds.
         */
        public final void beginCache () {
            cacheIds = new Vector();
        }

        /**
         * Called when downloading ends. If ads are to be shown now and loadCachedAds finds any for
         * game start, they are shown; otherwise the entry a=0 is logged and the game is started
         * through the wrapper. The && skips loadCachedAds when showImmediately is false.
         */
        public final void onFinish () {
            if (! (showImmediately &&
                    loadCachedAds(owner, true /* firstStart */))) {
                saveEntry('a', "0");
                // no ads to show now
                owner.getWrapper().restart();
            }
        }

        /**
         * Security exceptions go to the owner's own handler. Other failures log a=0, report the
         * error, and replace the screen with info text and a command to go to the game.
         */
        public final void onError (Exception ex) {
            if (ex instanceof SecurityException) {
                owner.handleSecurityException();
            } else {
                saveEntry('a', "0");
                owner.handleError(ex);
                owner.deleteAll();
                owner.setTitle(Strings.infoText);
                owner.append(Strings.pressGotoGameText);
                owner.addCommand(owner.gotoGameCommand);
            }
        }

        public final void onStart () {
        }

        /**
         * Joins the running save, rethrows any error it recorded as a RuntimeException, and clears
         * it; does nothing when no save was started.
         */
        private void waitForWorker () {
            if (worker != null) {
                if (worker.isAlive()) {
                    try {
                        worker.join();
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex.toString());
                    }
                }
                Throwable error = worker.getError();
                if (error != null) {
                    throw new RuntimeException(error.toString());
                }
                worker = null;
            }
        }

        /**
         * Runs each in-memory save on the calling thread, one after another, through run() rather
         * than start().
         */
        public final void runAdTasks () {
            for (Enumeration e = adCache.elements(); e.hasMoreElements(); ) {
                ((RecordSaveThread) e.nextElement()).run();
            }
        }
    }
