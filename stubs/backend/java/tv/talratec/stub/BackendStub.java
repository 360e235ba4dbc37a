// Stands in for the app's backend: a small HTTP server (JDK HttpServer + Gson) serving the /api/ paths the app calls,
// with its state in Store and seed data in /stub/*.json. Tests start it in-process; main() runs it by hand.
package tv.talratec.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The backend stub: start() once per JVM, reset() between tests, and the test-only hooks below. */
public final class BackendStub {
    private static String origin, base;
    private static final String SECRET = UUID.randomUUID().toString();

    /** One request: path groups, query, JSON body, and the caller (for routes that need a token). */
    private record Req(String[] g, Map<String, String> q, JsonObject body, JsonObject user) {}
    private interface H { JsonElement handle(Req r); }
    private record Route(String method, Pattern path, boolean auth, int status, H h) {}
    private static final List<Route> routes = new ArrayList<>();
    private static final Map<String, Long> delays = new java.util.concurrent.ConcurrentHashMap<>();

    private static void on(String method, String path, boolean auth, H h) { on(method, path, auth, 200, h); }
    private static void on(String method, String path, boolean auth, int status, H h) {
        routes.add(new Route(method, Pattern.compile("/api/" + path.replace("{}", "([^/]+)")), auth, status, h));
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    static {
        on("GET", "packages", false, r -> Store.catalog.get("packages"));
        on("GET", "settings", false, r -> { JsonObject o = new JsonObject(); o.addProperty("ad_tag_url", Store.adTag); return o; });
        on("POST", "auth/login", false, r -> Store.login(r.body));
        on("GET", "auth/tv-access", true, r -> Store.tvAccess(r.user));
        on("POST", "auth/tv/generate-code", false, r -> Store.qrGenerate());
        on("GET", "auth/tv/poll/{}", false, r -> Store.qrPoll(r.g[0]));
        on("POST", "auth/tv/confirm", true, r -> { Store.qrConfirm(r.user, Store.str(r.body, "code")); return ok(); });
        on("GET", "profiles", true, r -> Store.profiles(r.user));
        on("POST", "profiles/{}/verify-pin", true, r -> { Store.verifyPin(r.user, r.g[0], r.body); return ok(); });
        on("GET", "auth/profile", true, r -> Store.profile(r.user));
        on("GET", "auth/profile/{}/watched", true, r -> Store.titles(Store.userById(r.g[0]), "watched"));
        on("GET", "auth/profile/{}/reviews", true, r -> Store.reviews(v -> r.g[0].equals(Store.str(v, "user_id"))));
        on("GET", "auth/mylist", true, r -> Store.titles(r.user, "my_list"));
        on("POST", "auth/mylist", true, r -> { Store.addTo(r.user, "my_list", Store.title(Store.str(r.body, "contentId")).get("id").getAsString()); return ok(); });
        on("DELETE", "auth/mylist/{}", true, r -> { Store.removeFrom(r.user, "my_list", r.g[0]); return ok(); });
        on("GET", "auth/watched/{}", true, r -> { JsonObject o = new JsonObject(); o.addProperty("watched", Store.contains(r.user, "watched", r.g[0])); return o; });
        on("POST", "auth/watched/{}", true, r -> { Store.addTo(r.user, "watched", Store.title(r.g[0]).get("id").getAsString()); return ok(); });
        on("DELETE", "auth/watched/{}", true, r -> { Store.removeFrom(r.user, "watched", r.g[0]); return ok(); });
        on("POST", "auth/progress", true, r -> { Store.saveProgress(r.user, r.body); return ok(); });
        on("DELETE", "auth/mi-talratec/history/{}", true, r -> { Store.removeProgress(r.user, r.g[0]); return ok(); });
        on("GET", "auth/reviews/{}", true, r -> Store.reviews(v -> r.g[0].equals(Store.str(v, "content_id"))));
        on("POST", "auth/reviews/{}", true, 201, r -> Store.addReview(r.user, r.g[0], r.body));
        on("GET", "content", true, r -> Store.list(r.q));
        on("GET", "content/latest-episodes", true, r -> Store.latestEpisodes(r.q));
        on("GET", "content/home-rows", true, r -> Store.homeRows(r.user, r.q.get("profileId")));
        on("GET", "content/networks", true, r -> Store.catalog.get("networks"));
        on("GET", "content/networks/{}/content", true, r -> Store.networkContent(r.g[0]));
        on("GET", "content/actor/{}", true, r -> Store.actorTitles(r.g[0]));
        on("GET", "content/sign-url", true, r -> { JsonObject o = new JsonObject(); o.addProperty("signedUrl", sign(r.q.get("url"))); return o; });
        on("GET", "content/live/favorites", true, r -> Store.titles(r.user, "favorites"));
        on("POST", "content/live/favorites/{}", true, r -> { Store.addTo(r.user, "favorites", Store.channel(r.g[0]).get("id").getAsString()); return ok(); });
        on("DELETE", "content/live/favorites/{}", true, r -> { Store.channel(r.g[0]); Store.removeFrom(r.user, "favorites", r.g[0]); return ok(); });
        on("GET", "content/iptv/epg/{}", false, r -> Store.epg(r.g[0]));
        on("GET", "content/{}/cast", true, r -> Store.cast(Store.title(r.g[0])));
        on("GET", "content/{}/progress", true, r -> Store.progress(r.user, r.g[0]));
        on("GET", "content/{}", true, r -> Store.detail(r.g[0]));
    }

    public static synchronized String start() {
        if (base == null) return startOn(0);
        System.setProperty("api.base", base); // another copy of this class (another Robolectric sandbox) may have set its own
        return base;
    }

    private static String startOn(int port) {
        try {
            Store.reset();
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stub"); t.setDaemon(true); return t; }));
            s.createContext("/", BackendStub::serve);
            // the dispatcher thread inherits daemon status from the thread that starts it, so a test JVM can exit
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            origin = "http://127.0.0.1:" + s.getAddress().getPort();
            base = origin + "/api";
            System.setProperty("api.base", base);
            return base;
        } catch (Exception e) { throw new IllegalStateException("backend stub did not start", e); }
    }

    public static synchronized void reset() { Store.reset(); delays.clear(); }
    public static void setPremium(String email) { Store.setPremium(email); }
    public static void setAdTag(String tag) { Store.setAdTag(tag); }
    public static void expireQrCodes() { Store.expireQrCodes(); }
    public static void confirmQrCode(String code, String email) { Store.confirmQrCode(code, email); }
    /** A slow server: replies on the API path (e.g. "content/s2") come ms later. */
    public static void delay(String path, long ms) { delays.put("/api/" + path, ms); }

    /** Manual runs: port from args[0] (a free one otherwise); prints the base and blocks. */
    public static void main(String[] args) throws Exception {
        synchronized (BackendStub.class) { startOn(args.length > 0 ? Integer.parseInt(args[0]) : 0); }
        System.out.println("Backend stub at " + base);
        Thread.currentThread().join();
    }

    // ── HTTP ──────────────────────────────────────────────────────────────

    private static void serve(HttpExchange x) {
        try (x) {
            String path = x.getRequestURI().getRawPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            if (path.startsWith("/media/")) { media(x, path, q); return; }
            Thread.sleep(delays.getOrDefault(path, 0L));
            byte[] raw = x.getRequestBody().readAllBytes();
            for (Route rt : routes) {
                Matcher m = rt.path.matcher(path);
                if (!m.matches() || !rt.method.equals(x.getRequestMethod())) continue;
                String[] g = new String[m.groupCount()];
                for (int i = 0; i < g.length; i++) g[i] = URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8);
                try {
                    JsonObject body = raw.length == 0 ? new JsonObject() : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
                    JsonElement json;
                    synchronized (Store.class) {
                        JsonObject user = rt.auth ? Store.userByToken(x.getRequestHeaders().getFirst("Authorization")) : null;
                        json = absolute(rt.h.handle(new Req(g, q, body, user)).deepCopy());
                    }
                    send(x, rt.status, json);
                } catch (Store.Fail f) {
                    send(x, f.status, f.body);
                } catch (RuntimeException e) {
                    send(x, 400, new Store.Fail(400, "Solicitud inválida: " + e.getMessage(), null).body);
                }
                return;
            }
            send(x, 404, new Store.Fail(404, "Ruta no encontrada: " + x.getRequestMethod() + " " + path, null).body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange x, int status, JsonElement json) throws java.io.IOException {
        byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, b.length);
        x.getResponseBody().write(b);
    }

    /** Seed paths under /media/ become absolute URLs of this server, as Glide and ExoPlayer need. */
    private static JsonElement absolute(JsonElement e) {
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) m.setValue(absolute(m.getValue()));
        else if (e.isJsonArray()) { JsonArray a = e.getAsJsonArray(); for (int i = 0; i < a.size(); i++) a.set(i, absolute(a.get(i))); }
        else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/media/")) return new JsonPrimitive(origin + e.getAsString());
        return e;
    }

    // ── media and signed (b-cdn.net) links ────────────────────────────────

    private static String signature(String path, String expires) {
        return Integer.toHexString((SECRET + path + expires).hashCode());
    }

    private static String sign(String url) {
        if (url == null || url.isEmpty()) throw new Store.Fail(400, "url es obligatorio", null);
        String path = java.net.URI.create(url).getRawPath(), exp = String.valueOf(System.currentTimeMillis() / 1000 + 3600);
        return url + (url.contains("?") ? "&" : "?") + "token=" + signature(path, exp) + "&expires=" + exp;
    }

    /** Serves the placeholder files (byte ranges too, for seeking); the CDN's files (not its live playlists) need a link signed by content/sign-url. */
    private static void media(HttpExchange x, String path, Map<String, String> q) throws java.io.IOException {
        String name = path.substring(path.lastIndexOf('/') + 1), type = TYPES.get(name.substring(name.lastIndexOf('.') + 1));
        if (path.startsWith("/media/b-cdn.net/") && !name.endsWith(".m3u8")) {
            String exp = q.getOrDefault("expires", "0");
            if (!signature(path, exp).equals(q.get("token")) || Long.parseLong(exp) < System.currentTimeMillis() / 1000) {
                send(x, 403, new Store.Fail(403, "Enlace sin firmar o vencido", null).body);
                return;
            }
        }
        byte[] b = name.equals("stream.mp3") ? STREAM : name.equals("segment.mp3") ? SEGMENT : null;
        try (InputStream in = b != null || type == null ? null : BackendStub.class.getResourceAsStream("/stub/" + name)) {
            if (in != null) b = in.readAllBytes();
        }
        if (b == null) { send(x, 404, new Store.Fail(404, "No encontrado", null).body); return; }
        int from = 0, to = b.length - 1, status = 200;
        String range = x.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] r = range.substring(6).split("-", -1);
            from = Integer.parseInt(r[0]);
            if (!r[1].isEmpty()) to = Math.min(to, Integer.parseInt(r[1]));
            if (from > to) { x.getResponseHeaders().set("Content-Range", "bytes */" + b.length); x.sendResponseHeaders(416, -1); return; }
            status = 206;
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(x.getRequestMethod())) { x.sendResponseHeaders(status, -1); return; }
        x.sendResponseHeaders(status, to - from + 1);
        x.getResponseBody().write(b, from, to - from + 1);
    }

    private static final byte[] STREAM = silence(2700), SEGMENT = silence(10);
    private static final Map<String, String> TYPES = Map.of("png", "image/png", "mp3", "audio/mpeg", "m3u8", "application/vnd.apple.mpegurl");

    /** Silent MP3 (MPEG-2 Layer III, 8 kbps, 16 kHz, mono: 36-byte frames of 36 ms with empty side info), 1000 bytes a second. */
    private static byte[] silence(int seconds) {
        byte[] b = new byte[seconds * 1000 / 36 * 36];
        for (int i = 0; i + 4 <= b.length; i += 36) { b[i] = (byte) 0xFF; b[i + 1] = (byte) 0xF3; b[i + 2] = 0x18; b[i + 3] = (byte) 0xC0; }
        return b;
    }
}
