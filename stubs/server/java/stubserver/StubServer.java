// Stand-in for the app's login API and its IPTV panel (Xtream-Codes style), answering from the files in a data folder.
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    private final Path dir;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ExecutorService pool;

    public StubServer(Path dataDir) {
        dir = dataDir;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange ex) {
        URI u = ex.getRequestURI();
        requests.add(u + " UA=" + ex.getRequestHeaders().getFirst("User-Agent"));
        try {
            route(ex, u.getPath(), query(u.getRawQuery()));
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        JsonArray accounts = read("accounts.json").getAsJsonArray();
        if (path.equals("/api.php")) {
            JsonObject a = find(accounts, "code", q.get("password"));
            json(ex, a == null ? "{\"user_info\":{\"auth\":0}}" : info(ex, a).toString());
            return;
        }
        String[] p = path.split("/");
        Path poster = p.length == 3 && p[1].equals("posters") ? dir.resolve("posters").resolve(p[2]) : null;
        if (poster != null && Files.isRegularFile(poster)) {
            send(ex, 200, "image/png", Files.readAllBytes(poster));
            return;
        }
        boolean media = p.length == 5 && Arrays.asList("live", "movie", "series").contains(p[1]);
        if (!media && !path.equals("/player_api.php") && !path.equals("/xmltv.php")) {
            fail(ex, 404);
            return;
        }
        String user = media ? p[2] : q.get("username"), pass = media ? p[3] : q.get("password");
        JsonObject acc = find(accounts, "username", user);
        if (acc == null || !str(acc, "password").equals(pass) || !str(acc, "status").equals("Active")) {
            fail(ex, 401);
            return;
        }
        JsonObject panel = read("panel.json").getAsJsonObject();
        if (media) media(ex, panel, p);
        else if (path.equals("/xmltv.php")) xmltv(ex, panel);
        else api(ex, panel, q);
    }

    private JsonObject info(HttpExchange ex, JsonObject a) {
        JsonObject u = new JsonObject(), s = new JsonObject(), r = new JsonObject();
        for (String k : new String[]{"username", "password", "status", "exp_date", "max_connections"}) u.add(k, a.get(k));
        u.addProperty("auth", 1);
        String host = ex.getRequestHeaders().getFirst("Host");
        int i = host.lastIndexOf(':');
        s.addProperty("url", i < 0 ? host : host.substring(0, i));
        s.addProperty("port", i < 0 ? "80" : host.substring(i + 1));
        r.add("user_info", u);
        r.add("server_info", s);
        return r;
    }

    private void api(HttpExchange ex, JsonObject panel, Map<String, String> q) throws IOException {
        String a = q.getOrDefault("action", "");
        JsonElement r = new JsonArray();
        if (panel.has(a)) {
            for (JsonElement e : panel.getAsJsonArray(a)) {
                JsonObject o = e.getAsJsonObject().deepCopy();
                o.remove("episodes");
                o.remove("duration_secs");
                r.getAsJsonArray().add(posters(ex, o));
            }
        } else if (a.equals("get_series_info")) {
            JsonObject s = find(panel.getAsJsonArray("get_series"), "series_id", q.get("series_id"));
            if (s != null) {
                JsonObject o = new JsonObject(), i = s.deepCopy();
                o.add("episodes", i.remove("episodes"));
                o.add("info", posters(ex, i));
                r = o;
            }
        } else if (a.equals("get_short_epg")) {
            JsonObject s = find(panel.getAsJsonArray("get_live_streams"), "stream_id", q.get("stream_id"));
            String ch = s == null ? "" : str(s, "epg_channel_id");
            int limit = Integer.parseInt(q.getOrDefault("limit", "4"));
            long now = System.currentTimeMillis() / 1000;
            JsonArray l = new JsonArray();
            for (JsonObject p : programmes(ch)) {
                long from = p.get("from").getAsLong(), to = p.get("to").getAsLong();
                if (to <= now || l.size() >= limit) continue;
                JsonObject o = new JsonObject();
                o.addProperty("id", ch + "-" + from);
                o.addProperty("epg_id", "1");
                // Title and description go out as plain text, while panels of this API
                // Base64-encode them in get_short_epg answers.
                o.addProperty("title", str(p, "title"));
                o.addProperty("lang", "en");
                o.addProperty("start", time(from, "yyyy-MM-dd HH:mm:ss"));
                o.addProperty("end", time(to, "yyyy-MM-dd HH:mm:ss"));
                o.addProperty("description", str(p, "desc"));
                o.addProperty("channel_id", ch);
                o.addProperty("start_timestamp", String.valueOf(from));
                o.addProperty("stop_timestamp", String.valueOf(to));
                l.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("epg_listings", l);
            r = o;
        }
        json(ex, r.toString());
    }

    // A poster that the data names by its file ("posters/201.png") is answered as a URL on this server's host.
    private static JsonObject posters(HttpExchange ex, JsonObject o) {
        for (String k : new String[]{"stream_icon", "cover"})
            if (!str(o, k).isEmpty()) o.addProperty(k, "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + str(o, k));
        return o;
    }

    private void xmltv(HttpExchange ex, JsonObject panel) throws IOException {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        Set<String> ids = new LinkedHashSet<>();
        for (JsonElement e : panel.getAsJsonArray("get_live_streams")) {
            JsonObject s = e.getAsJsonObject();
            String ch = str(s, "epg_channel_id");
            if (!ch.isEmpty() && ids.add(ch)) b.append(String.format(
                    "<channel id=\"%s\"><display-name>%s</display-name></channel>\n", esc(ch), esc(str(s, "name"))));
        }
        for (String ch : read("programmes.json").getAsJsonObject().keySet())
            for (JsonObject p : programmes(ch)) b.append(String.format(
                    "<programme start=\"%s\" stop=\"%s\" channel=\"%s\"><title>%s</title><desc>%s</desc></programme>\n",
                    time(p.get("from").getAsLong(), "yyyyMMddHHmmss +0000"), time(p.get("to").getAsLong(), "yyyyMMddHHmmss +0000"),
                    esc(ch), esc(str(p, "title")), esc(str(p, "desc"))));
        send(ex, 200, "text/xml", b.append("</tv>\n").toString().getBytes(UTF_8));
    }

    private void media(HttpExchange ex, JsonObject panel, String[] p) throws IOException {
        String id = p[4].replaceFirst("\\.[^.]*$", ""), ext = p[4].substring(p[4].lastIndexOf('.') + 1);
        byte[] data = Files.readAllBytes(dir.resolve("media.ts"));
        JsonObject item = null;
        String duration = null;
        if (p[1].equals("live")) {
            if (find(panel.getAsJsonArray("get_live_streams"), "stream_id", id) == null || !ext.matches("ts|m3u8")) {
                fail(ex, 404);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "video/mp2t");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            // The live stream ends after ten minutes of repeated media.ts copies, where a real
            // live channel keeps streaming.
            long end = System.currentTimeMillis() + 600_000;
            try {
                while (System.currentTimeMillis() < end) {
                    out.write(data);
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // the client closed or the server stopped
            }
            return;
        }
        if (p[1].equals("movie")) {
            item = find(panel.getAsJsonArray("get_vod_streams"), "stream_id", id);
            if (item != null) duration = str(item, "duration_secs");
        } else {
            for (JsonElement s : panel.getAsJsonArray("get_series"))
                for (Map.Entry<String, JsonElement> season : s.getAsJsonObject().getAsJsonObject("episodes").entrySet()) {
                    JsonObject e = find(season.getValue().getAsJsonArray(), "id", id);
                    if (e != null) {
                        item = e;
                        duration = str(e.getAsJsonObject("info"), "duration_secs");
                    }
                }
        }
        if (item == null || !ext.equals(str(item, "container_extension"))) {
            fail(ex, 404);
            return;
        }
        ex.getResponseHeaders().set("X-Content-Duration", duration);
        send(ex, 200, "video/mp2t", data);
    }

    // The programmes of one EPG channel by start, with absolute "from"/"to" seconds: offsets count from this hour (UTC).
    private List<JsonObject> programmes(String ch) throws IOException {
        JsonObject all = read("programmes.json").getAsJsonObject();
        List<JsonObject> l = new ArrayList<>();
        long hour = System.currentTimeMillis() / 3_600_000 * 3600;
        if (all.has(ch)) for (JsonElement e : all.getAsJsonArray(ch)) {
            JsonObject p = e.getAsJsonObject();
            long from = hour + p.get("start_min").getAsLong() * 60;
            p.addProperty("from", from);
            p.addProperty("to", from + p.get("len_min").getAsLong() * 60);
            l.add(p);
        }
        l.sort(Comparator.comparingLong(p -> p.get("from").getAsLong()));
        return l;
    }

    private JsonElement read(String name) throws IOException {
        return new Gson().fromJson(Files.readString(dir.resolve(name)), JsonElement.class);
    }

    private static JsonObject find(JsonArray a, String key, String value) {
        for (JsonElement e : a) if (str(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        if (q != null) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    private static String time(long seconds, String pattern) {
        return DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(seconds));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void json(HttpExchange ex, String r) throws IOException {
        send(ex, 200, "application/json", r.getBytes(UTF_8));
    }

    private static void fail(HttpExchange ex, int code) throws IOException {
        send(ex, code, "text/plain", ("error " + code).getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
