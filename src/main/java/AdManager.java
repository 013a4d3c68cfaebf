/*
 * Runs the ad screen for the game's WRAPPER. beginStartAds either replays cached ads or, once the
 * interval has passed or nothing is cached, downloads fresh ads into AdCache on a worker thread,
 * and beginExitAds shows any exit ads or quits at once. showAds rebuilds the form from the stored
 * parts and logs an entry for each showing. At start it then posts that log through report on
 * another thread and hands Goto Game to the CommandTask that follows the report. Records of the
 * AdCacheTOC store hold the shared state: 5 the entry log, 6 the cache time and 7 the interval.
 * setWrapper must come before either begin method, since their fallbacks call the wrapper.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The ad screen: downloads and caches the ads, shows them at start and at exit, reports their
 * showings, and hands control back to the wrapper through Goto Game or Exit.
 */
public final class AdManager extends Form implements CommandListener {
    /**
     * Starts the ad download and every stored ad.
     */
    static final byte[] HEADER = {'A', 'D', 'S', 1};

    /**
     * The constructor does not add it. showError and handleSecurityException add it, and showAds
     * passes it to the CommandTask that runs after the report. Priority 1 places it before Exit.
     */
    final Command gotoGameCommand = new Command(Strings.gotoGameText, Command.SCREEN, 1);
    private final Command exitCommand = new Command(Strings.exitText, Command.EXIT, 2);
    private final MIDlet midlet;
    private final AdCache cache;
    private WRAPPER wrapper;
    /**
     * Sent as the app query parameter of the download URL.
     */
    private String appId;
    /**
     * showAds logs this value right after cache.loadAd for each ad, so its value at that moment
     * names the showing.
     */
    private String transactionId;

    public AdManager(MIDlet midlet) {
        super(Strings.loadingText);
        this.midlet = midlet;
        cache = new AdCache(this);
        // Exit is always there, so no state leaves the user stuck on this form.
        addCommand(exitCommand);
        setCommandListener(this);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setWrapper(WRAPPER wrapper) {
        this.wrapper = wrapper;
    }

    public WRAPPER getWrapper() {
        return wrapper;
    }

    /**
     * The ad server URL, from the app property Ad-Server-URL.
     */
    public String getContext() {
        return midlet.getAppProperty("Ad-Server-URL");
    }

    public void setID(String id) {
        transactionId = id;
    }

    public void beginStartAds() {
        Display.getDisplay(midlet).setCurrent(this);
        // Cached ads are replayed only while the interval has not passed; an empty cache or an
        // expired interval leads to a fresh download.
        if (AdCache.hasCachedAds() && !intervalPassed()) {
            if (!cache.loadCachedAds(this, true)) {
                // When no cached start ad can be loaded, an 'a' entry with "0" is logged and the
                // game starts without ads.
                AdCache.saveEntry('a', "0");
                wrapper.restart();
            }
        } else {
            TaskRunner download = new TaskRunner(this) {
                protected void doWork() {
                    download();
                }
            };
            // The download runs off the UI thread; its outcome goes to a ChainedTask that holds
            // this form and the cache.
            download.setListener(new ChainedTask(this, cache));
            new Thread(download).start();
        }
    }

    /**
     * True when the cache time, TOC record 6, is at least the Interval, record 7, behind now. A
     * missing Interval never passes.
     */
    private static boolean intervalPassed() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            long now = new Date().getTime();
            // Example: cache time 1000, interval 500 and now 1600 give 600 >= 500, so the interval
            // has passed. A cache time that readLong cannot supply reads as now, which gives 0, so
            // that case passes only when the interval is zero or less.
            return now - AdCache.readLong(store, 6, now) >= AdCache.readLong(store, 7, Long.MAX_VALUE);
        } catch (RecordStoreException e) {
            // A missing TOC store also lands here, so it counts as not passed.
            return false;
        } finally {
            closeStore(store);
        }
    }

    public void beginExitAds() {
        Display.getDisplay(midlet).setCurrent(this);
        // Without a loadable exit ad the app quits straight away.
        if (!cache.loadCachedAds(this, false)) {
            wrapper.quit();
        }
    }

    /**
     * Reads the server's answer: HEADER, a count, then each part as AdCache stores it.
     */
    private void download() {
        // The closer holds whatever gets opened, so the finally block hands each opened resource
        // to closer.start() on success and failure alike.
        ConnectionCloser closer = new ConnectionCloser();
        try {
            HttpConnection http = (HttpConnection) Connector.open(getContext() + "?app=" + appId);
            closer.connection = http;
            if (http.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException(Strings.errorText + " " + http.getResponseCode());
            }
            closer.input = http.openInputStream();
            DataInputStream in = new DataInputStream(closer.input);
            // The answer must open with the four HEADER bytes; any other byte ends the download
            // before the cache is touched.
            for (int i = 0; i < HEADER.length; i++) {
                if (in.readByte() != HEADER[i]) {
                    throw new IOException(Strings.errorText);
                }
            }
            // The count is one unsigned byte, so there are 0 to 255 parts.
            int parts = in.readUnsignedByte();
            // beginCache comes before the first receiveAd and commitCache after the last, so a
            // failure part-way never reaches the commit.
            cache.beginCache();
            for (int i = 0; i < parts; i++) {
                Hashtable headers = new Hashtable();
                String key;
                // Headers arrive as UTF key and value pairs, and an empty key ends them, so an
                // empty key cannot be sent as a header.
                while ((key = in.readUTF()).length() > 0) {
                    headers.put(key, in.readUTF());
                }
                String type = in.readUTF();
                long size = in.readLong();
                // The listener sees only this part's size bytes and cannot read into the next
                // part.
                LimitedInputStream part = new LimitedInputStream(in, size);
                cache.receiveAd(headers, type, size, part);
                // Drains whatever receiveAd left unread, so the next part's headers start at the
                // right byte. Example: with size 10 and 4 bytes already read, skip is asked for 6.
                // When skip gives 0, one byte is read instead, and the end of the stream stops the
                // loop.
                while (part.getPosition() < size
                        && (part.skip(size - part.getPosition()) > 0 || part.read() >= 0)) {
                }
            }
            cache.commitCache();
            // The TOC fields come from the HTTP response headers and are saved only after the
            // commit.
            AdCache.saveTocFields(http.getHeaderField("Version"),
                    http.getHeaderField("TrackingURL"), http.getHeaderField("ImpressionKey"));
        } catch (IOException e) {
            // Both kinds of failure leave the worker as unchecked exceptions that carry the
            // original's text.
            throw new RuntimeException(e.toString());
        } catch (RecordStoreException e) {
            throw new RuntimeException(e.toString());
        } finally {
            closer.start();
        }
    }

    /**
     * Posts the entry log to the tracking URL and empties it once the server took it.
     */
    private void report() {
        ConnectionCloser closer = new ConnectionCloser();
        RecordStore store = null;
        try {
            String[] toc = AdCache.readTocFields();
            store = RecordStore.openRecordStore("AdCacheTOC", false);
            String log = AdCache.readString(store, 5, "");
            // There is nothing to send without TOC fields or with an empty log; the finally block
            // still closes the store.
            if (toc == null || log.length() == 0) {
                return;
            }
            HttpConnection http = (HttpConnection) Connector.open(toc[2]);
            closer.connection = http;
            http.setRequestMethod(HttpConnection.POST);
            http.setRequestProperty("ImpressionKey", toc[1]);
            http.setRequestProperty("Version", toc[0]);
            closer.output = http.openOutputStream();
            // The log goes out as the request body, encoded in the platform's default encoding.
            closer.output.write(log.getBytes());
            if (http.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException(Strings.errorText + " " + http.getResponseCode());
            }
            // After a failed post or a non-200 answer this line is never reached, so the entries
            // stay and the next report sends them together with later ones.
            AdCache.writeString(store, 5, "");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        } catch (RecordStoreException e) {
            throw new RuntimeException(e.toString());
        } finally {
            closeStore(store);
            closer.start();
        }
    }

    public void showProgress() {
        append(Strings.connectingText);
    }

    public void hideProgress() {
        deleteAll();
    }

    /**
     * Shows the body of each ad, logs its showing and adds the server's menu options. At start,
     * Goto Game appears once the report is sent.
     */
    public void showAds(byte[] ids, boolean st) {
        deleteAll();
        for (int i = 0; i < ids.length; i++) {
            Object[] ad = cache.loadAd(this, "AdCache" + ids[i]);
            // A part the cache cannot load is skipped silently.
            if (ad == null) {
                continue;
            }
            String type = (String) ad[0];
            byte[] data = (byte[]) ad[1];
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // Parses the stored part the same way download reads it, to find where the body
                // begins.
                in.skipBytes(HEADER.length);
                while (in.readUTF().length() > 0) {
                    in.readUTF();
                }
                in.readUTF();
                int size = (int) in.readLong();
                // The body begins where the unread rest begins: for 100 bytes of data with 60 left
                // after the size, the offset is 40.
                int offset = data.length - in.available();
                // A type starting with image becomes an image item; any other type is shown as
                // text decoded in the default encoding.
                if (type.startsWith("image")) {
                    append(Image.createImage(data, offset, size));
                } else {
                    append(new String(data, offset, size));
                }
                // An entry is logged only when the ad was appended; a failed ad goes to
                // handleError and the loop goes on.
                AdCache.saveEntry('i', transactionId);
            } catch (IOException e) {
                handleError(e);
            }
        }
        DataInputStream toc = AdCache.openTocStream();
        if (toc != null) {
            try {
                // Options come as a count byte, then label and help text pairs; priorities from 3
                // up keep them after Goto Game and Exit.
                int options = toc.readUnsignedByte();
                for (int i = 0; i < options; i++) {
                    String label = toc.readUTF();
                    addCommand(new DataCommand(toc.readUTF(), label, Command.SCREEN, i + 3));
                }
            } catch (IOException e) {
                handleError(e);
            }
        }
        // The report runs off the UI thread, so the form is shown before the post finishes.
        if (st) {
            TaskRunner report = new TaskRunner(this) {
                protected void doWork() {
                    report();
                }
            };
            report.setListener(new CommandTask(this, gotoGameCommand));
            new Thread(report).start();
        }
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == gotoGameCommand) {
            // The cache runs its pending ad work before the game restarts; the flow test sees the
            // second ad's store written only after this choice.
            cache.runAdTasks();
            wrapper.restart();
        } else if (c == exitCommand) {
            wrapper.quit();
        } else if (c instanceof DataCommand) {
            Alert help = new Alert(c.getLabel(), ((DataCommand) c).getHelpText(), null, AlertType.INFO);
            // The help alert returns to this form when it is dismissed.
            Display.getDisplay(midlet).setCurrent(help, this);
        }
    }

    /**
     * Adds the error under what the form shows, with Goto Game.
     */
    public void showError(Exception e) {
        // Falls back to toString when the exception has no message.
        append(Strings.errorText + ": " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        addCommand(gotoGameCommand);
    }

    public void fail(Exception e) {
        showError(e);
    }

    public void handleError(Exception e) {
        // Errors of single ads only go to the console, so one bad ad does not stop the others.
        System.out.println(e);
    }

    /**
     * Replaces the form's content and title with the request for network access; Goto Game lets
     * the game start without ads.
     */
    public void handleSecurityException() {
        deleteAll();
        setTitle(Strings.infoText);
        append(Strings.networkAccessText);
        addCommand(gotoGameCommand);
    }

    /**
     * Null is allowed and close failures are ignored, as in each closeQuietly.
     */
    static void closeQuietly(Connection c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException e) {
        }
    }

    static void closeQuietly(InputStream in) {
        try {
            if (in != null)
                in.close();
        } catch (IOException e) {
        }
    }

    static void closeQuietly(OutputStream out) {
        try {
            if (out != null)
                out.close();
        } catch (IOException e) {
        }
    }

    static void closeQuietly(RecordStore store) {
        closeStore(store);
    }

    static void closeStore(RecordStore store) {
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Gives 0 to n-1; n must be positive.
     */
    static int randomIndex(Random rand, int n) {
        return rand.nextInt(n);
    }

    /**
     * Fills buf from offset until it is full or the stream ends.
     */
    static void readFully(InputStream in, int offset, byte[] buf) throws IOException {
        int n;
        // Stops early at the end of the stream without an error and leaves the rest of buf
        // unchanged: with a 10-byte buf, offset 2 and 5 bytes available, the offset ends at 7.
        while (offset < buf.length && (n = in.read(buf, offset, buf.length - offset)) > 0) {
            offset += n;
        }
    }

    static boolean parseBoolean(String s, boolean def) {
        // Null gives def; otherwise only "true", in any letter case, gives true.
        return s == null ? def : "true".equals(s.toLowerCase());
    }
}
