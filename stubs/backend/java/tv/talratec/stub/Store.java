// Stands in for the app's backend: the in-memory state and rules of the test stub, seeded from /stub/*.json.
package tv.talratec.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.function.Predicate;

/** All state of the stub. BackendStub holds the class lock for each request; the test hooks take it themselves. */
final class Store {
    static final long DAY = 86_400_000L, QR_TTL = 300_000L, TRIAL_DAYS = 4;

    /** An answer other than 200: status plus JSON body. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status; final JsonObject body;
        Fail(int status, String error, String code) {
            super(code != null ? code : error);
            this.status = status;
            body = new JsonObject();
            if (code != null) body.addProperty("code", code);
            body.addProperty("error", error);
            body.addProperty("message", error);
        }
    }

    static final Map<String, JsonObject> content = new LinkedHashMap<>(), users = new LinkedHashMap<>(),
            actors = new HashMap<>(), qr = new HashMap<>();
    static final Map<String, String> tokens = new HashMap<>();
    static final List<JsonObject> reviews = new ArrayList<>();
    static JsonObject catalog;
    static String adTag = "";
    static int counter;

    private static JsonObject load(String name) {
        try (var r = new InputStreamReader(Store.class.getResourceAsStream("/stub/" + name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (Exception e) { throw new IllegalStateException("seed " + name, e); }
    }

    private static Iterable<JsonObject> objs(JsonElement a) {
        List<JsonObject> l = new ArrayList<>();
        if (a != null && a.isJsonArray()) a.getAsJsonArray().forEach(e -> l.add(e.getAsJsonObject()));
        return l;
    }

    static synchronized void reset() {
        content.clear(); users.clear(); actors.clear(); qr.clear(); tokens.clear(); reviews.clear();
        adTag = "";
        for (String f : new String[]{"content.json", "live.json"})
            for (JsonObject c : objs(load(f).get("items"))) content.put(c.get("id").getAsString(), c);
        long now = System.currentTimeMillis();
        for (JsonObject u : objs(load("users.json").get("items"))) {
            if (u.has("tv_trial_days_ago"))
                u.addProperty("tv_trial_start", Instant.ofEpochMilli(now - u.get("tv_trial_days_ago").getAsLong() * DAY).toString());
            JsonObject prog = new JsonObject();
            for (JsonObject p : objs(u.remove("progress"))) { p.addProperty("updated", now - 1000); prog.add(p.get("content_id").getAsString(), p); }
            u.add("progress", prog);
            users.put(u.get("email").getAsString(), u);
        }
        catalog = load("catalog.json");
        for (JsonObject a : objs(catalog.get("actors"))) actors.put(a.get("id").getAsString(), a);
        for (JsonObject r : objs(catalog.get("reviews"))) reviews.add(r);
    }

    // ── users, tokens, TV trial ───────────────────────────────────────────

    static JsonObject userByToken(String header) {
        String t = header == null ? "" : header.startsWith("Bearer ") ? header.substring(7).trim() : header.trim();
        String email = tokens.get(t);
        if (email == null) throw new Fail(401, "No autorizado", null);
        return users.get(email);
    }

    static JsonObject userById(String id) {
        return users.values().stream().filter(u -> u.get("id").getAsString().equals(id)).findFirst()
                .orElseThrow(() -> new Fail(404, "Usuario no encontrado", null));
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String now() { return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString(); }

    private static boolean premium(JsonObject u) { return "premium".equals(str(u, "plan")); }

    private static boolean flagged(JsonObject u) { return u.has("abuse") && u.get("abuse").getAsBoolean(); }

    private static long trialEnd(JsonObject u) { return Instant.parse(str(u, "tv_trial_start")).toEpochMilli() + TRIAL_DAYS * DAY; }

    /** The TV rule: premium passes; a flagged user or a run-out trial is refused; the first TV login starts the trial. */
    private static void tvGate(JsonObject u) {
        if (premium(u)) return;
        if (flagged(u)) throw new Fail(403, "Se detectó un uso indebido de la prueba en TV", "TRIAL_ABUSE");
        if (str(u, "tv_trial_start") == null) u.addProperty("tv_trial_start", now());
        else if (System.currentTimeMillis() > trialEnd(u))
            throw new Fail(403, "Tu prueba gratuita de 4 días en TV terminó", "TRIAL_EXPIRED");
    }

    private static String newToken(JsonObject u) {
        String t = "tk" + (++counter) + "_" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, u.get("email").getAsString());
        return t;
    }

    static JsonObject login(JsonObject body) {
        String email = str(body, "email"), password = str(body, "password"), platform = str(body, "platform");
        if (email == null || email.isBlank() || password == null || password.isBlank())
            throw new Fail(400, "Email y contraseña son obligatorios", null);
        JsonObject u = users.get(email.trim().toLowerCase(Locale.ROOT));
        if (u == null || !password.equals(str(u, "password"))) throw new Fail(401, "Email o contraseña incorrectos", null);
        if (platform == null || platform.toLowerCase(Locale.ROOT).contains("tv")) tvGate(u);
        JsonObject r = new JsonObject();
        r.addProperty("token", newToken(u));
        for (String k : new String[]{"id", "name", "email", "role", "plan", "plan_id", "plan_expires_at", "max_devices", "tv_trial_start"})
            if (u.has(k)) r.add(k, u.get(k));
        r.addProperty("is_demo", 0);
        return r;
    }

    static JsonObject tvAccess(JsonObject u) {
        JsonObject r = new JsonObject();
        boolean started = str(u, "tv_trial_start") != null;
        if (premium(u)) { r.addProperty("allowed", true); r.addProperty("expiresAt", str(u, "plan_expires_at")); return r; }
        r.addProperty("allowed", !flagged(u) && (!started || System.currentTimeMillis() <= trialEnd(u)));
        if (started) r.addProperty("expiresAt", Instant.ofEpochMilli(trialEnd(u)).toString());
        r.addProperty("trialStarted", started);
        return r;
    }

    static synchronized void setPremium(String email) {
        JsonObject u = users.get(email);
        if (u == null) throw new IllegalArgumentException("no user " + email);
        u.addProperty("plan", "premium");
        u.addProperty("plan_id", "premium-monthly");
        u.addProperty("plan_expires_at", Instant.ofEpochMilli(System.currentTimeMillis() + 30 * DAY).toString());
    }

    static synchronized void setAdTag(String tag) { adTag = tag == null ? "" : tag; }

    static JsonObject profile(JsonObject u) {
        JsonObject r = new JsonObject();
        for (String k : new String[]{"id", "name", "email", "avatar", "plan", "plan_expires_at", "max_devices"}) if (u.has(k)) r.add(k, u.get(k));
        r.add("friends", new JsonArray());
        return r;
    }

    static JsonArray profiles(JsonObject u) {
        JsonArray a = new JsonArray();
        for (JsonObject p : objs(u.get("profiles"))) {
            JsonObject c = p.deepCopy();
            c.remove("pin"); // the list carries only pin_required: the PIN itself is checked by verify-pin
            a.add(c);
        }
        return a;
    }

    static void verifyPin(JsonObject u, String profileId, JsonObject body) {
        for (JsonObject p : objs(u.get("profiles")))
            if (p.get("id").getAsString().equals(profileId)) {
                if (p.has("pin") && !p.get("pin").getAsString().equals(str(body, "pin"))) throw new Fail(401, "PIN incorrecto", null);
                return;
            }
        throw new Fail(404, "Perfil no encontrado", null);
    }

    // ── QR login ──────────────────────────────────────────────────────────

    static JsonObject qrGenerate() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code;
        Random rnd = new Random();
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) b.append(chars.charAt(rnd.nextInt(chars.length())));
            code = b.toString();
        } while (qrByCode(code) != null);
        String sid = UUID.randomUUID().toString();
        long exp = System.currentTimeMillis() + QR_TTL;
        JsonObject s = new JsonObject();
        s.addProperty("code", code); s.addProperty("expires", exp); s.addProperty("status", "pending");
        qr.put(sid, s);
        JsonObject r = new JsonObject();
        r.addProperty("sessionId", sid); r.addProperty("code", code);
        r.addProperty("expiresAt", Instant.ofEpochMilli(exp).toString()); r.addProperty("expiresIn", QR_TTL / 1000);
        return r;
    }

    private static JsonObject qrByCode(String code) {
        return qr.values().stream().filter(s -> s.get("code").getAsString().equalsIgnoreCase(code == null ? "" : code.trim())).findFirst().orElse(null);
    }

    private static boolean expired(JsonObject s) { return System.currentTimeMillis() > s.get("expires").getAsLong(); }

    static JsonObject qrPoll(String sid) {
        JsonObject s = qr.get(sid);
        if (s == null) throw new Fail(404, "Sesión no encontrada", null);
        JsonObject r = new JsonObject();
        if ("confirmed".equals(str(s, "status"))) {
            JsonObject u = users.get(str(s, "email")), user = new JsonObject();
            r.addProperty("status", "confirmed");
            r.addProperty("token", str(s, "token"));
            for (String[] k : new String[][]{{"id", "id"}, {"name", "name"}, {"email", "email"}, {"plan", "plan"}, {"plan_id", "planId"},
                    {"plan_expires_at", "planExpiresAt"}, {"max_devices", "maxDevices"}})
                if (u.has(k[0])) user.add(k[1], u.get(k[0]));
            user.addProperty("is_demo", 0);
            r.add("user", user);
        } else r.addProperty("status", expired(s) ? "expired_disabled" : "pending");
        return r;
    }

    /** The phone app's confirmation of a code shown on the TV: a TV login for that user. */
    static void qrConfirm(JsonObject u, String code) {
        JsonObject s = qrByCode(code);
        if (s == null || "confirmed".equals(str(s, "status"))) throw new Fail(404, "Código inválido", "CODE_UNKNOWN");
        if (expired(s)) throw new Fail(410, "Código expirado", "CODE_EXPIRED");
        tvGate(u);
        s.addProperty("status", "confirmed");
        s.addProperty("email", str(u, "email"));
        s.addProperty("token", newToken(u));
    }

    static synchronized void confirmQrCode(String code, String email) {
        JsonObject u = users.get(email);
        if (u == null) throw new IllegalArgumentException("no user " + email);
        try { qrConfirm(u, code); } catch (Fail f) { throw new IllegalStateException(f.getMessage()); }
    }

    static synchronized void expireQrCodes() {
        qr.values().forEach(s -> s.addProperty("expires", System.currentTimeMillis() - 1));
    }

    // ── content ───────────────────────────────────────────────────────────

    static String norm(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    static JsonObject title(String id) {
        JsonObject c = content.get(id);
        if (c == null) throw new Fail(404, "Contenido no encontrado", null);
        return c;
    }

    /** A title as lists show it: without seasons (light) and without the internal cast/epg keys. */
    static JsonObject view(JsonObject c, boolean full) {
        JsonObject v = c.deepCopy();
        v.remove("cast"); v.remove("epg");
        if (full) v.add("cast", cast(c));
        else v.remove("seasons");
        return v;
    }

    static JsonArray list(Map<String, String> q) {
        String cat = q.get("category"), genre = q.get("genre"), platform = q.get("platform"), search = q.get("search");
        boolean kids = "1".equals(q.get("kids")) || "true".equals(q.get("kids")), full = "false".equals(q.get("light"));
        Predicate<JsonObject> p = c -> (cat == null || cat.equals(str(c, "category")))
                && (platform == null || platform.equals(str(c, "platform")))
                && (!kids || num(c, "kids") == 1)
                && (genre == null || Arrays.stream(norm(str(c, "genre")).split(",")).anyMatch(g -> g.trim().equals(norm(genre))))
                && (search == null || norm(str(c, "title")).contains(norm(search)));
        return limited(content.values().stream().filter(p).map(c -> view(c, full)).toList(), q.get("limit"), 1000);
    }

    private static JsonArray limited(List<JsonObject> l, String limit, int dflt) {
        int n = limit == null ? dflt : Integer.parseInt(limit);
        JsonArray a = new JsonArray();
        l.stream().limit(Math.max(0, n)).forEach(a::add);
        return a;
    }

    private static String label(int s, int e) { return String.format("S%02dE%02d", s, e); }

    static JsonArray latestEpisodes(Map<String, String> q) {
        String cat = q.get("category");
        List<JsonObject> eps = new ArrayList<>();
        for (JsonObject c : content.values()) {
            if (cat != null && !cat.equals(str(c, "category"))) continue;
            for (JsonObject s : objs(c.get("seasons")))
                for (JsonObject e : objs(s.get("episodes"))) {
                    JsonObject v = view(c, false);
                    int sn = s.get("number").getAsInt(), en = Integer.parseInt(str(e, "episode"));
                    v.addProperty("episodeLabel", label(sn, en));
                    v.addProperty("episodeTitle", str(e, "title"));
                    v.addProperty("season_num", sn); v.addProperty("episode_num", en);
                    v.addProperty("backdrop", str(e, "thumbnail"));
                    v.addProperty("added", str(e, "added"));
                    eps.add(v);
                }
        }
        eps.sort(Comparator.comparing((JsonObject v) -> str(v, "added")).reversed());
        return limited(eps, q.get("limit"), 20);
    }

    static JsonObject detail(String id) { return view(title(id), true); }

    static JsonArray cast(JsonObject c) {
        JsonArray a = new JsonArray();
        for (JsonObject m : objs(c.get("cast"))) {
            JsonObject act = actors.get(str(m, "actor")), r = new JsonObject();
            r.addProperty("id", str(act, "id")); r.addProperty("name", str(act, "name"));
            r.addProperty("photo", str(act, "photo")); r.addProperty("characterName", str(m, "character"));
            a.add(r);
        }
        return a;
    }

    static JsonObject actorTitles(String actorId) {
        if (!actors.containsKey(actorId)) throw new Fail(404, "Actor no encontrado", null);
        JsonArray t = new JsonArray();
        for (JsonObject c : content.values())
            for (JsonObject m : objs(c.get("cast"))) if (actorId.equals(str(m, "actor"))) { t.add(view(c, false)); break; }
        JsonObject r = new JsonObject();
        r.add("titles", t);
        return r;
    }

    static JsonObject networkContent(String id) {
        for (JsonObject n : objs(catalog.get("networks")))
            if (str(n, "id").equals(id)) {
                JsonArray a = new JsonArray();
                content.values().stream().filter(c -> id.equals(str(c, "network_id"))).forEach(c -> a.add(view(c, false)));
                JsonObject r = new JsonObject();
                r.add("network", n.deepCopy()); r.add("content", a);
                return r;
            }
        throw new Fail(404, "Canal no encontrado", null);
    }

    // ── per-user lists, progress, reviews ─────────────────────────────────

    private static boolean has(JsonArray a, String id) {
        for (JsonElement e : a) if (e.getAsString().equals(id)) return true;
        return false;
    }

    static void addTo(JsonObject u, String key, String id) {
        JsonArray a = u.getAsJsonArray(key);
        if (!has(a, id)) a.add(id);
    }

    static void removeFrom(JsonObject u, String key, String id) {
        JsonArray a = u.getAsJsonArray(key);
        for (int i = a.size() - 1; i >= 0; i--) if (a.get(i).getAsString().equals(id)) a.remove(i);
    }

    static boolean contains(JsonObject u, String key, String id) { return has(u.getAsJsonArray(key), id); }

    static JsonArray titles(JsonObject u, String key) {
        JsonArray r = new JsonArray();
        for (JsonElement e : u.getAsJsonArray(key)) if (content.containsKey(e.getAsString())) r.add(view(content.get(e.getAsString()), false));
        return r;
    }

    private static double num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static void saveProgress(JsonObject u, JsonObject b) {
        String id = str(b, "content_id") != null ? str(b, "content_id") : str(b, "contentId");
        if (id == null) throw new Fail(400, "content_id es obligatorio", null);
        title(id);
        JsonObject p = new JsonObject();
        p.addProperty("content_id", id);
        for (String k : new String[]{"current_sec", "duration_sec", "season_num", "episode_num"}) p.addProperty(k, (long) num(b, k));
        p.addProperty("updated", System.currentTimeMillis());
        u.getAsJsonObject("progress").add(id, p);
    }

    static JsonObject progress(JsonObject u, String id) {
        JsonObject p = u.getAsJsonObject("progress").getAsJsonObject(id), r = new JsonObject();
        for (String k : new String[]{"current_sec", "duration_sec", "season_num", "episode_num"}) r.addProperty(k, p == null ? 0 : p.get(k).getAsLong());
        return r;
    }

    static void removeProgress(JsonObject u, String id) { u.getAsJsonObject("progress").remove(id); }

    /** Continuar Viendo: titles with saved progress, newest first, with what the home cards need. */
    static List<JsonObject> continueWatching(JsonObject u) {
        List<JsonObject> ps = new ArrayList<>();
        u.getAsJsonObject("progress").entrySet().forEach(e -> ps.add(e.getValue().getAsJsonObject()));
        ps.sort(Comparator.comparingLong((JsonObject p) -> p.get("updated").getAsLong()).reversed());
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject p : ps) {
            JsonObject c = content.get(str(p, "content_id"));
            double cur = num(p, "current_sec"), dur = num(p, "duration_sec");
            if (c == null || cur <= 0) continue;
            JsonObject v = view(c, false);
            v.addProperty("watchPct", dur > 0 ? Math.min(1.0, cur / dur) : 0.01);
            v.addProperty("resumeSec", cur);
            int sn = (int) num(p, "season_num"), en = (int) num(p, "episode_num");
            v.addProperty("season_num", sn); v.addProperty("episode_num", en);
            for (JsonObject s : objs(c.get("seasons")))
                for (JsonObject e : objs(s.get("episodes")))
                    if (s.get("number").getAsInt() == sn && String.valueOf(en).equals(str(e, "episode"))) {
                        v.addProperty("episodeLabel", label(sn, en));
                        v.addProperty("episodeTitle", str(e, "title"));
                    }
            items.add(v);
        }
        return items;
    }

    static JsonArray homeRows(JsonObject u, String profileId) {
        boolean kids = false;
        for (JsonObject p : objs(u.get("profiles"))) if (str(p, "id").equals(profileId)) kids = p.get("is_kids").getAsInt() == 1;
        final boolean k = kids;
        JsonArray rows = new JsonArray();
        addRow(rows, "Continuar Viendo", continueWatching(u).stream().filter(v -> !k || num(v, "kids") == 1).toList(), false, true);
        if (!kids) addRow(rows, "Nuevos Episodios", toList(latestEpisodes(Map.of("category", "series"))), true, false);
        for (String[] cat : new String[][]{{"movies", "Películas"}, {"series", "Series"}, {"anime", "Anime"}})
            addRow(rows, cat[1], toList(list(kids ? Map.of("category", cat[0], "kids", "1") : Map.of("category", cat[0]))), false, false);
        addRow(rows, "Para los Pequeños", toList(list(Map.of("kids", "1"))), false, false);
        return rows;
    }

    private static List<JsonObject> toList(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        a.forEach(e -> l.add(e.getAsJsonObject()));
        return l;
    }

    private static void addRow(JsonArray rows, String title, List<JsonObject> items, boolean episodes, boolean cw) {
        if (items.isEmpty()) return;
        JsonObject r = new JsonObject();
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        r.addProperty("title", title); r.add("items", a);
        r.addProperty("isEpisodeRow", episodes); r.addProperty("isContinueWatching", cw);
        rows.add(r);
    }

    private static JsonObject reviewView(JsonObject r) {
        JsonObject v = r.deepCopy(), u = userById(str(r, "user_id"));
        v.addProperty("name", str(u, "name")); v.addProperty("user_name", str(u, "name")); v.addProperty("avatar", str(u, "avatar"));
        return v;
    }

    static JsonArray reviews(Predicate<JsonObject> p) {
        JsonArray a = new JsonArray();
        reviews.stream().filter(p).sorted(Comparator.comparing((JsonObject r) -> str(r, "created_at")).reversed()).forEach(r -> a.add(reviewView(r)));
        return a;
    }

    static JsonObject addReview(JsonObject u, String contentId, JsonObject b) {
        title(contentId);
        double rating = num(b, "rating");
        if (rating < 1 || rating > 5) throw new Fail(400, "La puntuación debe ser de 1 a 5", null);
        JsonObject r = new JsonObject();
        r.addProperty("id", "r" + (reviews.size() + 1));
        r.addProperty("content_id", contentId); r.addProperty("user_id", str(u, "id"));
        r.addProperty("rating", rating); r.addProperty("text", str(b, "text") == null ? "" : str(b, "text"));
        r.addProperty("created_at", now());
        reviews.add(r);
        return reviewView(r);
    }

    // ── live TV ───────────────────────────────────────────────────────────

    static JsonObject channel(String id) {
        JsonObject c = content.get(id);
        if (c == null || !"live".equals(str(c, "category"))) throw new Fail(404, "Canal no encontrado", null);
        return c;
    }

    /** The programme on air now and the next one, from the channel's daily cycle starting at 00:00 local time. */
    static JsonObject epg(String id) {
        JsonArray progs = channel(id).getAsJsonArray("epg");
        int cycle = 0;
        for (JsonElement p : progs) cycle += p.getAsJsonObject().get("minutes").getAsInt();
        double nowMin = LocalTime.now().toSecondOfDay() / 60.0;
        int start = (int) (nowMin - nowMin % cycle), i = 0;
        while (start + progs.get(i).getAsJsonObject().get("minutes").getAsInt() <= nowMin) {
            start += progs.get(i).getAsJsonObject().get("minutes").getAsInt();
            i = (i + 1) % progs.size();
        }
        JsonObject r = new JsonObject();
        r.addProperty("streamId", id);
        for (String slot : new String[]{"current", "next"}) {
            JsonObject p = progs.get(i).getAsJsonObject(), o = new JsonObject();
            int len = p.get("minutes").getAsInt();
            DateTimeFormatter f = DateTimeFormatter.ofPattern("HH:mm");
            o.addProperty("title", str(p, "title")); o.addProperty("description", str(p, "description"));
            o.addProperty("startTime", LocalTime.MIN.plusMinutes(start % 1440).format(f));
            o.addProperty("endTime", LocalTime.MIN.plusMinutes((start + len) % 1440).format(f));
            o.addProperty("isLive", slot.equals("current"));
            o.addProperty("progress", slot.equals("current") ? (nowMin - start) / len : 0.0);
            r.add(slot, o);
            start += len; i = (i + 1) % progs.size();
        }
        return r;
    }
}
