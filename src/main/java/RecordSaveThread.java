import javax.microedition.rms.RecordStore;

/**
 * Writes seven records to a record store on its own thread; failures are kept for the caller
 * instead of being thrown.
 */
final class RecordSaveThread extends Thread {
    private String storeName;
    private String url;
    String transactionIds;
    String placement;
    String count;
    String expiryDate;
    String type;
    byte[] blobData;

    private Exception error;

    public RecordSaveThread(String storeName, String url, String transactionIds, String placement, String count, String expiryDate, String type, byte[] blobData) {
        this.storeName = storeName;
        this.url = url;
        this.transactionIds = transactionIds;
        this.placement = placement;
        this.count = count;
        this.expiryDate = expiryDate;
        this.type = type;
        this.blobData = blobData;
    }

    /**
     * Saves records to the record store. If an error occurs, the error is stored
     * so it can be reported later.
     */
    public final void run() {
        // A count of "0" means nothing is written and no error is recorded.
        if ("0".equals(count)) {
            return;
        }

        RecordStore store = null;
        try {
            // Opening with true creates the store when it does not exist yet.
            store = RecordStore.openRecordStore(storeName, true);
            Thread.yield();

            // Record ids 1 to 6 hold the strings and 7 holds the blob; readers rely on this fixed
            // layout.
            AdCache.writeString(store, 1, url);
            AdCache.writeString(store, 2, transactionIds);
            AdCache.writeString(store, 3, placement);
            AdCache.writeString(store, 4, count);
            AdCache.writeString(store, 5, expiryDate);
            AdCache.writeString(store, 6, type);
            Thread.yield();

            AdCache.writeRecord(store, 7, blobData);
            // Dropped after writing so the blob can be collected while the thread object lives on.
            blobData = null;
        } catch (Exception e) {
            // Only the first exception is kept; the remaining writes are skipped.
            error = e;
        } finally {
            AdManager.closeQuietly(store);
        }
    }

    /**
     * Provides access to an error that occurred in the thread.
     * 
     * @return null if no error occurred; otherwise the error
     */
    public final Exception getError() {
        return error;
    }
}
