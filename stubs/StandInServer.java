/*
 * STAND-IN, not the real services: one small HTTP server on this machine that stands in for the
 * game's ad server and for its score server.
 *
 *   GET  /ads?app=ID   the ad download, built from the PNG files of a folder (one ad each) and the
 *                      menu options in that folder's options.txt (lines "label=help text")
 *   POST /track        the showing report: prints its impression key and log, answers 200
 *   GET  /score.php?a= a score submission, reached as the game JVM's HTTP proxy: the payload is
 *                      decoded (hex, then the xor chain of MainMenu) and its fields printed
 *
 * Run with: java stubs/StandInServer.java [port] [ad folder]   (defaults: 8765 stubs/ads)
 * The placement of an ad is the start of its file name: st (start), en (exit) or mx (both);
 * any other name is mx.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class StandInServer {
    /** The magic bytes that start an ad download (AdManager.HEADER). */
    static final byte[] HEADER = {'A', 'D', 'S', 1};
    /** Showings per ad. */
    static final int COUNT = 3;
    static final long WEEK = 7L * 24 * 60 * 60 * 1000;

    static File folder;
    static int port;
    static int transactions;

    public static void main(String[] args) throws IOException {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        folder = new File(args.length > 1 ? args[1] : "stubs/ads");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/ads", StandInServer::ads);
        server.createContext("/track", StandInServer::track);
        server.createContext("/score.php", StandInServer::score);
        server.start();
        port = server.getAddress().getPort();
        System.out.println("stand-in server on port " + port + ", ads from " + folder);
    }

    static void ads(HttpExchange ex) throws IOException {
        String app = query(ex, "app");
        if (app == null) {
            answer(ex, 400, "no app id");
            return;
        }
        File[] pngs = folder.listFiles((dir, name) -> name.endsWith(".png"));
        if (pngs == null)
            pngs = new File[0];
        Arrays.sort(pngs);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(HEADER);
        out.writeByte(pngs.length + 1);
        long expiry = System.currentTimeMillis() + WEEK;
        for (File png : pngs) {
            String placement = placement(png.getName());
            StringBuilder ids = new StringBuilder();
            transactions++;
            for (int i = 1; i <= COUNT; i++)
                ids.append(i > 1 ? "," : "").append('t').append(transactions).append('-').append(i);
            Map<String, String> headers = new TreeMap<>();
            headers.put("Count", Integer.toString(COUNT));
            headers.put("TransactionIDs", ids.toString());
            headers.put("GamePlacement", placement);
            headers.put("ExpiryDate", Long.toString(expiry));
            part(out, headers, "image/png", Files.readAllBytes(png.toPath()));
            System.out.println("ad " + png.getName() + " for app " + app + ": " + placement + " " + ids);
        }
        Map<String, String> options = new TreeMap<>();
        options.put("Interval", "86400000");
        options.put("ConcurrentAds", "1");
        options.put("MaxReports", "10");
        options.put("ShowAdsImmediately", "true");
        part(out, options, "application/vnd.hovr.menu+options", menuOptions());
        ex.getResponseHeaders().set("Version", "1");
        ex.getResponseHeaders().set("TrackingURL", "http://localhost:" + port + "/track");
        ex.getResponseHeaders().set("ImpressionKey", UUID.randomUUID().toString());
        send(ex, 200, bytes.toByteArray());
    }

    static String placement(String name) {
        for (String p : new String[] {"st", "en", "mx"})
            if (name.startsWith(p))
                return p;
        return "mx";
    }

    static void part(DataOutputStream out, Map<String, String> headers, String type, byte[] body)
            throws IOException {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeUTF(e.getValue());
        }
        out.writeUTF("");
        out.writeUTF(type);
        out.writeLong(body.length);
        out.write(body);
    }

    /** One unsigned byte N, then N times UTF label, UTF help text. */
    static byte[] menuOptions() throws IOException {
        File file = new File(folder, "options.txt");
        List<String> lines = file.exists() ? Files.readAllLines(file.toPath()) : List.of();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<String> options = lines.stream().filter(l -> l.indexOf('=') > 0).toList();
        out.writeByte(options.size());
        for (String line : options) {
            int eq = line.indexOf('=');
            out.writeUTF(line.substring(0, eq).trim());
            out.writeUTF(line.substring(eq + 1).trim());
        }
        return bytes.toByteArray();
    }

    static void track(HttpExchange ex) throws IOException {
        String log = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("report: impression key " + ex.getRequestHeaders().getFirst("ImpressionKey")
                + ", version " + ex.getRequestHeaders().getFirst("Version") + ", log " + log);
        answer(ex, 200, "OK");
    }

    static void score(HttpExchange ex) throws IOException {
        String a = query(ex, "a");
        if (a == null || !a.startsWith("0x") || a.length() % 2 != 0) {
            answer(ex, 400, "bad score");
            return;
        }
        char[] plain = new char[(a.length() - 2) / 2];
        char previous = (char) plain.length;
        for (int i = 0; i < plain.length; i++) {
            char encoded = (char) Integer.parseInt(a.substring(2 + 2 * i, 4 + 2 * i), 16);
            plain[i] = (char) (encoded ^ previous);
            previous = plain[i];
        }
        String[] fields = new String(plain).split(";", -1);
        if (fields.length != 5) {
            answer(ex, 400, "bad score");
            return;
        }
        System.out.println("score: game " + fields[0] + ", name " + fields[1] + ", score " + fields[2]
                + ", device " + fields[3] + ", language " + fields[4]);
        answer(ex, 200, "OK");
    }

    static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null)
            return null;
        for (String pair : q.split("&"))
            if (pair.startsWith(key + "="))
                return pair.substring(key.length() + 1);
        return null;
    }

    static void answer(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        System.out.flush();
    }
}
