import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Closes an HTTP connection and its streams on a separate thread.
 */
final class ConnectionCloser extends Thread {
    HttpConnection connection;
    OutputStream output;
    InputStream input;

    /**
     * Closes the connection and both streams.
     */
    public final void run() {
        // Closing happens off the caller's thread so that a blocking close does not stall it.
        AdManager.closeQuietly(connection);
        AdManager.closeQuietly(output);
        AdManager.closeQuietly(input);
    }
}
