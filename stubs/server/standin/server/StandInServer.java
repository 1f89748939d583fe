/*
 * Stand-in for the app's real server (the municipal WordPress back end at DOMINIO, which can't be
 * had). It answers the REST calls the app's *ServerSincron tasks make under /apps/index.php/,
 * computing every answer from a JSON data file and the request; serves placeholder images and GPX
 * tracks from the "files" folder beside that file under /files/; answers SNTP on UDP
 * 127.0.0.1:123 with this machine's clock when that port can be bound; and keeps the devices and
 * notification subscriptions it is sent in memory, printing one line per request and per change.
 *
 * Run alone: java -cp <android-all jar>:<classes> standin.server.StandInServer data.json [port]
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    private static final String API = "/apps/index.php/";
    private static final String FILES = "/files/";
    private static final int SNTP_PORT = 123;
    /** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
    private static final long NTP_OFFSET = 2208988800L;

    private final JSONObject settings;
    private final List<JSONObject> categories, events, news, posts, snail;
    private final File filesDir;
    private final Map<String, String> devices = new LinkedHashMap<String, String>();
    private final Map<String, Set<String>> subscriptions = new HashMap<String, Set<String>>();
    private HttpServer http;
    private ExecutorService pool;
    private DatagramSocket sntp;

    private StandInServer(File dataFile) throws IOException {
        JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            settings = data.getJSONObject("settings");
            settings.getString("key");
            settings.getInt("versionCodeStore");
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
        }
        categories = list(data, "categories");
        events = list(data, "events");
        news = list(data, "news");
        posts = list(data, "posts");
        snail = list(data, "snail");
        filesDir = new File(dataFile.getAbsoluteFile().getParentFile(), "files");
    }

    /** Starts HTTP on 127.0.0.1:port and, if UDP port 123 can be bound, SNTP; returns the running server. */
    public static StandInServer start(File dataFile, int port) {
        try {
            StandInServer s = new StandInServer(dataFile);
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            });
            s.http.setExecutor(s.pool);
            s.http.createContext("/", s.new Handler());
            s.http.start();
            log("listening on http://127.0.0.1:" + s.http.getAddress().getPort() + " data " + dataFile
                    + " files " + s.filesDir);
            s.startSntp();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        if (sntp != null) sntp.close();
        log("stopped");
    }

    /** androidId to token, as last sent with setDevice. */
    public synchronized Map<String, String> devices() {
        return Collections.unmodifiableMap(new LinkedHashMap<String, String>(devices));
    }

    /** The ids (as text) the device is subscribed to; empty when none. */
    public synchronized Set<String> subscriptions(String androidId) {
        Set<String> s = subscriptions.get(androidId);
        return Collections.unmodifiableSet(s == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(s));
    }

    public static void main(String[] args) {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java standin.server.StandInServer <data.json> [port, default 8080]");
            System.exit(2);
        }
        start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
    }

    // ---------------------------------------------------------------- HTTP

    private final class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            String verb = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            int status;
            try {
                if (path.startsWith(API)) {
                    String json = api(verb, path.substring(API.length()));
                    status = json == null ? send(ex, 404, "text/plain; charset=utf-8", bytes("Not found\n"))
                            : send(ex, 200, "application/json; charset=utf-8", bytes(json));
                } else if (path.startsWith(FILES) && "GET".equals(verb)) {
                    File f = file(path.substring(FILES.length()));
                    status = f == null ? send(ex, 404, "text/plain; charset=utf-8", bytes("Not found\n"))
                            : send(ex, 200, f.getName().endsWith(".png") ? "image/png" : "application/gpx+xml", Files.readAllBytes(f.toPath()));
                } else {
                    status = send(ex, 404, "text/plain; charset=utf-8", bytes("Not found\n"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                status = send(ex, 500, "text/plain; charset=utf-8", bytes("Server error\n"));
            }
            log(verb + " " + ex.getRequestURI().getRawPath() + " -> " + status);
        }
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
        ex.close();
        return status;
    }

    /** Answers one API call: rest is "Controller/method/values...". Returns the JSON text, or null for 404. */
    private String api(String verb, String rest) throws JSONException {
        String[] p = rest.split("/", -1);
        if (p.length < 2) return null;
        String call = verb + " " + p[0] + "/" + p[1];
        String[] v = Arrays.copyOfRange(p, 2, p.length);
        long now = System.currentTimeMillis() / 1000;
        switch (call) {
            case "GET AppV3Event/nextEvents": {
                if (v.length != 2 || !isInt(v[0])) return null;
                List<JSONObject> l = new ArrayList<JSONObject>();
                for (JSONObject e : byLang(events, v[1]))
                    if (e.getLong("_EventEndDate") >= now) l.add(e);
                sortByStart(l);
                return array(l.subList(0, Math.min(l.size(), Integer.parseInt(v[0])))).toString();
            }
            case "GET AppV3Event/todayEvents": {
                if (v.length != 2 || !isLong(v[0])) return null;
                ZoneId zone = ZoneId.systemDefault();
                LocalDate day = Instant.ofEpochSecond(Long.parseLong(v[0])).atZone(zone).toLocalDate();
                long from = day.atStartOfDay(zone).toEpochSecond(), to = day.plusDays(1).atStartOfDay(zone).toEpochSecond();
                List<JSONObject> l = new ArrayList<JSONObject>();
                for (JSONObject e : byLang(events, v[1]))
                    if (e.getLong("_EventStartDate") < to && e.getLong("_EventEndDate") >= from) l.add(e);
                sortByStart(l);
                return object(l, "ID").toString();
            }
            case "GET AppV3Event/eventsOfCategory": {
                if (v.length != 2 || !isInt(v[0])) return null;
                int cat = Integer.parseInt(v[0]);
                List<JSONObject> l = new ArrayList<JSONObject>();
                for (JSONObject e : byLang(events, v[1]))
                    if (e.getLong("_EventEndDate") >= now && hasTerm(e, cat)) l.add(e);
                sortByStart(l);
                return object(l, "ID").toString();
            }
            case "GET AppV3Categories/categories":
                if (v.length != 1) return null;
                return object(byLang(categories, v[0]), "ID").toString();
            case "GET AppV3News/nextNews": {
                if (v.length != 3 || !isInt(v[0]) || !isInt(v[1])) return null;
                List<JSONObject> l = byLang(news, v[2]);
                Collections.sort(l, Comparator.comparingLong((JSONObject o) -> o.optLong("post_date"))
                        .thenComparingLong(o -> o.optLong("ID")).reversed());
                int from = Math.min(l.size(), Integer.parseInt(v[0]));
                int to = Math.min(l.size(), from + Integer.parseInt(v[1]));
                return array(l.subList(from, to)).toString();
            }
            case "GET AppV3Posts/postsOfCategory": {
                if (v.length != 2 || !isInt(v[0])) return null;
                return postsOfCategory(Integer.parseInt(v[0]), v[1]).toString();
            }
            case "GET AppV3Address/allSnail":
                if (v.length != 0) return null;
                return object(snail, "post_id").toString();
            case "GET AppV3Serv/versionCodeStore":
                if (v.length != 1 || !"android".equals(v[0])) return null;
                return new JSONObject().put("versionCodeStore", settings.getInt("versionCodeStore")).toString();
            case "POST AppV3Notification/setDevice": {
                if (v.length < 2 || v[0].isEmpty()) return null;
                String token = String.join("/", Arrays.copyOfRange(v, 1, v.length));
                if (token.isEmpty()) return null;
                synchronized (this) {
                    devices.put(v[0], token);
                }
                log("device " + v[0] + " token " + token);
                return result(true);
            }
            case "POST AppV3Notification/setNotify":
            case "DELETE AppV3Notification/removeNotify": {
                if (v.length != 4 || v[0].isEmpty() || v[1].isEmpty()) return null;
                boolean add = "POST".equals(verb);
                String signed = v[0] + v[1] + settings.getString("key");
                if (!md5(signed).equals(v[2]) || !sha1(signed).equals(v[3])) {
                    log("refused " + (add ? "subscription" : "removal") + " of " + v[1] + " for " + v[0] + ": hash mismatch");
                    return result(false);
                }
                synchronized (this) {
                    Set<String> s = subscriptions.get(v[0]);
                    if (s == null) subscriptions.put(v[0], s = new LinkedHashSet<String>());
                    boolean changed = add ? s.add(v[1]) : s.remove(v[1]);
                    if (s.isEmpty()) subscriptions.remove(v[0]);
                    log((add ? "subscribe " : "unsubscribe ") + v[0] + (add ? " to " : " from ") + v[1] + (changed ? "" : " (no change)"));
                }
                return result(true);
            }
            default:
                return null;
        }
    }

    /** The products of lang filed under the group, then each attachment their thumbnail and gallery metas name. */
    private JSONObject postsOfCategory(int group, String lang) throws JSONException {
        List<JSONObject> products = new ArrayList<JSONObject>();
        for (JSONObject p : byLang(posts, lang))
            if ("product".equals(p.optString("post_type")) && hasTerm(p, group)) products.add(p);
        Collections.sort(products, Comparator.comparingInt((JSONObject o) -> o.optInt("menu_order"))
                .thenComparingLong(o -> o.optLong("ID")));
        JSONObject out = new JSONObject();
        Set<String> attachmentIds = new LinkedHashSet<String>();
        for (JSONObject p : products) {
            JSONArray metas = p.optJSONArray("metapost");
            for (int i = 0; metas != null && i < metas.length(); i++) {
                JSONObject m = metas.getJSONObject(i);
                JSONArray values = m.getJSONArray("meta_value");
                if ("_thumbnail_id".equals(m.getString("meta_key")) || "_product_image_gallery".equals(m.getString("meta_key")))
                    for (int j = 0; j < values.length(); j++) attachmentIds.add(values.getString(j));
            }
            out.put(String.valueOf(p.getLong("ID")), strip(p));
        }
        for (String id : attachmentIds)
            for (JSONObject a : posts)
                if ("attachment".equals(a.optString("post_type")) && id.equals(String.valueOf(a.optLong("ID")))
                        && (!a.has("lang") || lang.equals(a.optString("lang"))))
                    out.put(id, strip(a));
        return out;
    }

    // ---------------------------------------------------------------- files

    /** The file of that name directly in the files folder, or null (unknown name, or a name reaching outside). */
    private File file(String name) throws IOException {
        if (name.isEmpty() || name.startsWith(".") || !name.matches("[A-Za-z0-9._-]+")) return null;
        File dir = filesDir.getCanonicalFile();
        File f = new File(dir, name).getCanonicalFile();
        return dir.equals(f.getParentFile()) && f.isFile() ? f : null;
    }

    // ---------------------------------------------------------------- SNTP

    private void startSntp() {
        try {
            // Bound to the loopback address only, so only programs on this machine get an answer,
            // unlike a public time server; when binding fails, HTTP keeps running without SNTP.
            sntp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), SNTP_PORT));
        } catch (IOException e) {
            log("SNTP not started: cannot bind UDP 127.0.0.1:" + SNTP_PORT + " (" + e.getMessage() + ")");
            return;
        }
        final DatagramSocket socket = sntp;
        Thread t = new Thread(() -> {
            byte[] buf = new byte[512];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    socket.receive(in);
                    long received = System.currentTimeMillis();
                    if (in.getLength() < 48 || (buf[0] & 7) != 3) continue;
                    byte[] out = new byte[48];
                    int version = (buf[0] >> 3) & 7;
                    // Server mode in the version the client sent, or 4 for version 0; stratum 1
                    // with reference LOCL presents this machine's own clock as the reference,
                    // where a real stratum-1 server follows an external reference clock.
                    out[0] = (byte) ((version == 0 ? 4 : version) << 3 | 4);
                    out[1] = 1;
                    out[2] = buf[2];
                    out[3] = (byte) -20;
                    out[10] = 1; // root dispersion 1/256 s (16.16 fixed point)
                    out[12] = 'L'; out[13] = 'O'; out[14] = 'C'; out[15] = 'L';
                    ntpTime(out, 16, received);
                    System.arraycopy(buf, 40, out, 24, 8);
                    ntpTime(out, 32, received);
                    ntpTime(out, 40, System.currentTimeMillis());
                    socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                    log("SNTP " + in.getSocketAddress() + " -> " + Instant.ofEpochMilli(received));
                } catch (IOException e) {
                    if (!socket.isClosed()) log("SNTP error: " + e.getMessage());
                }
            }
        }, "standin-sntp");
        t.setDaemon(true);
        t.start();
        log("SNTP on udp://127.0.0.1:" + SNTP_PORT);
    }

    private static void ntpTime(byte[] b, int at, long millis) {
        long secs = millis / 1000 + NTP_OFFSET;
        long frac = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (secs >>> (24 - 8 * i));
            b[at + 4 + i] = (byte) (frac >>> (24 - 8 * i));
        }
    }

    // ---------------------------------------------------------------- helpers

    private static List<JSONObject> list(JSONObject data, String name) throws IOException {
        List<JSONObject> l = new ArrayList<JSONObject>();
        JSONArray a = data.optJSONArray(name);
        try {
            for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONObject(i));
        } catch (JSONException e) {
            throw new IOException("bad data file section " + name + ": " + e.getMessage(), e);
        }
        return l;
    }

    private static List<JSONObject> byLang(List<JSONObject> items, String lang) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject o : items)
            if (lang.equals(o.optString("lang"))) l.add(o);
        return l;
    }

    private static boolean hasTerm(JSONObject o, int term) throws JSONException {
        JSONArray r = o.optJSONArray("relationships");
        for (int i = 0; r != null && i < r.length(); i++)
            if (r.getInt(i) == term) return true;
        return false;
    }

    private static void sortByStart(List<JSONObject> l) {
        Collections.sort(l, Comparator.comparingLong((JSONObject o) -> o.optLong("_EventStartDate"))
                .thenComparingLong(o -> o.optLong("ID")));
    }

    /** A copy without the data file's own "lang" and without null values. */
    private static JSONObject strip(JSONObject o) throws JSONException {
        JSONObject c = new JSONObject();
        JSONArray names = o.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String k = names.getString(i);
            if (!"lang".equals(k) && !o.isNull(k)) c.put(k, o.get(k));
        }
        return c;
    }

    private static JSONArray array(List<JSONObject> l) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject o : l) a.put(strip(o));
        return a;
    }

    private static JSONObject object(List<JSONObject> l, String idKey) throws JSONException {
        JSONObject out = new JSONObject();
        for (JSONObject o : l) out.put(String.valueOf(o.get(idKey)), strip(o));
        return out;
    }

    private static String result(boolean ok) throws JSONException {
        return new JSONObject().put("result", ok).toString();
    }

    private static boolean isInt(String s) {
        return s.matches("\\d{1,9}");
    }

    private static boolean isLong(String s) {
        return s.matches("-?\\d{1,18}");
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Lowercase hex MD5, zero-padded to 32 characters, as components/AeSimpleSHA1.md5. */
    private static String md5(String s) {
        return hex("MD5", s);
    }

    /** Lowercase hex SHA-1, 40 characters, as components/AeSimpleSHA1.sha1. */
    private static String sha1(String s) {
        return hex("SHA-1", s);
    }

    private static String hex(String algorithm, String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algorithm).digest(bytes(s))) b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void log(String line) {
        System.out.println("[stand-in server] " + line);
    }
}
