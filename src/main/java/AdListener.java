import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Receives each part of an ad download: its headers, its type, its size and a stream limited to
 * its body.
 */
interface AdListener {
    /**
     * in ends after size bytes; the caller skips whatever the listener leaves unread.
     */
    void receiveAd(Hashtable headers, String type, long size, InputStream in) throws IOException;
}
