// Stand-in for the fleet-tracking service's REST API, units API, websocket and the GPS devices'
// feed, written for running and testing the app here. It answers on 127.0.0.1 from the state it
// loads from the data file and from what earlier requests changed:
//   REST API   http://127.0.0.1:<http>/api/v1/...   (header X-Api-Key = token from login)
//   units API  http://127.0.0.1:<http>/go/devices/<company code>/all | list
//   devices    POST http://127.0.0.1:<http>/feed/positions   (no key; pushed on the websocket)
//   websocket  ws://127.0.0.1:<ws>/   "3|<imei>|<lat>|<lng>|<speed>" for every new position
package apiserver;

import static apiserver.Fleet.*;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;

public class ApiServer {
    private static final DateTimeFormatter ISO_UTC =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final String JSON = "application/json; charset=utf-8";

    private final Path dataFile;
    private JsonObject state;
    private final List<String> requestUris = new ArrayList<>();
    private HttpServer http;
    private ExecutorService executor;
    private WebSocketServer ws;
    private int httpPort;
    private int wsPort;
    private boolean verbose;

    /** An error answer, thrown from a handler. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String error) {
            super(error, null, false, false);
            this.code = code;
        }
    }

    public ApiServer(Path dataFile) {
        this.dataFile = dataFile;
        reset();
    }

    /** Reloads the state from the data file, dropping tokens, posted positions, places and reports. */
    public synchronized void reset() {
        try {
            state = Fleet.load(dataFile);
            requestUris.clear();
        } catch (IOException e) {
            throw new UncheckedIOException("No se pudo leer " + dataFile, e);
        }
    }

    /** The path and query of each HTTP request served since the last reset, in order. */
    public synchronized List<String> requestUris() {
        return new ArrayList<>(requestUris);
    }

    /** The live state; synchronize on this server while reading it as requests come in. */
    public synchronized JsonObject state() {
        return state;
    }

    /** Binds 127.0.0.1 (port 0 picks a free one) and returns once both servers listen. */
    public void start(int httpPort, int wsPort) {
        try {
            http = HttpServer.create();
            http.bind(new InetSocketAddress("127.0.0.1", httpPort), 50);
        } catch (IOException e) {
            throw new UncheckedIOException("No se pudo abrir el puerto HTTP " + httpPort, e);
        }
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        executor = Executors.newFixedThreadPool(8);
        http.setExecutor(executor);
        http.start();
        this.httpPort = http.getAddress().getPort();
        final CountDownLatch listening = new CountDownLatch(1);
        final Exception[] failure = new Exception[1];
        ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", wsPort)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                log("WS conectado " + conn.getRemoteSocketAddress());
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                log("WS cerrado " + conn.getRemoteSocketAddress());
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                // the app only listens
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                if (conn == null) {
                    failure[0] = ex;
                    listening.countDown();
                }
            }

            @Override
            public void onStart() {
                listening.countDown();
            }
        };
        ws.setReuseAddr(true);
        ws.start();
        try {
            if (!listening.await(10, TimeUnit.SECONDS) || failure[0] != null) {
                stop();
                throw new IllegalStateException("No se pudo abrir el puerto websocket " + wsPort, failure[0]);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        this.wsPort = ws.getPort();
    }

    public void stop() {
        if (ws != null) {
            try {
                ws.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ws = null;
        }
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/server/fleet-data.json");
        final ApiServer server = new ApiServer(data);
        server.verbose = true;
        server.start(8089, 8090);
        System.out.println("Datos:     " + data.toAbsolutePath());
        System.out.println("REST API:  http://127.0.0.1:" + server.httpPort + "/api/v1/");
        System.out.println("Units API: http://127.0.0.1:" + server.httpPort + "/go/");
        System.out.println("GPS feed:  POST http://127.0.0.1:" + server.httpPort + "/feed/positions");
        System.out.println("Websocket: ws://127.0.0.1:" + server.wsPort + "/");
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
            }
        });
        new CountDownLatch(1).await();
    }

    private void log(String line) {
        if (verbose) System.out.println(line);
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void serve(HttpExchange ex) throws IOException {
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        String method = (override != null ? override : ex.getRequestMethod()).toUpperCase(Locale.ROOT);
        String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/").replaceAll("(.)/$", "$1");
        int code = 200;
        String type = JSON;
        byte[] out;
        try {
            String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
            JsonObject body = new JsonObject();
            try {
                JsonElement parsed = text.isEmpty() ? null : JsonParser.parseString(text);
                if (parsed != null && parsed.isJsonObject()) body = parsed.getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Fail(400, "JSON inválido");
            }
            Object answer;
            synchronized (this) {
                requestUris.add(ex.getRequestURI().toString());
                answer = route(ex, method, path, body, query(ex.getRequestURI().getRawQuery()));
            }
            if (answer instanceof JsonObject) {
                out = GSON.toJson((JsonObject) answer).getBytes(StandardCharsets.UTF_8);
            } else { // a file: {content type, bytes, file name or null}
                Object[] file = (Object[]) answer;
                type = (String) file[0];
                out = (byte[]) file[1];
                if (file[2] != null) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file[2] + "\"");
            }
        } catch (Fail f) {
            code = f.code;
            out = GSON.toJson(obj("error", f.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            out = GSON.toJson(obj("error", "Error interno: " + e)).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
        log(method + " " + ex.getRequestURI() + " -> " + code);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(decode(kv[0]), kv.length < 2 ? "" : decode(kv[1]));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private Object route(HttpExchange ex, String method, String path, JsonObject body, Map<String, String> q) {
        String[] seg = path.substring(1).split("/");
        boolean get = method.equals("GET"), post = method.equals("POST");
        boolean patch = post || method.equals("PATCH") || method.equals("PUT");
        String key = ex.getRequestHeaders().getFirst("X-Api-Key");
        if (path.startsWith("/api/v1/")) {
            String p = path.substring("/api/v1/".length());
            String token = q.containsKey("access_token") ? q.get("access_token") : key;
            if (p.equals("login") && post) return login(body);
            if (p.equals("logout") && (method.equals("DELETE") || post)) return logout(key);
            if (p.equals("users/settings") && get) return obj("settings", user(key).getAsJsonObject("settings").deepCopy());
            if (p.equals("users/settings") && patch) return patchSettings(user(key), body);
            if (p.equals("users") && get) return users(user(key));
            if (p.equals("firebase") && patch) return firebase(user(key), body);
            if (p.equals("groups") && get) return groups(user(key));
            if (p.matches("markers|geofences|circular_geofences") && get) return places(user(key), p);
            if (p.equals("markers") && post) return createPlace(user(key), "markers", "marker", body);
            if (p.equals("geofences") && post) return createPlace(user(key), "geofences", "geofence", body);
            if (p.equals("circular_geofences") && post) return createPlace(user(key), "circular_geofences", "circular_geofence", body);
            if (p.equals("notifications") && get) return notifications(user(key), q);
            if (p.matches("notifications/[^/]+") && get) return notification(user(key), seg[3]);
            if (p.equals("reports") && post) return report(user(key), body);
            if (p.matches("reports/files/[^/]+") && get) return file(decode(seg[4].replace("+", "%2B")));
            if (p.equals("reports/draw_route") && get) return drawRoute(user(token), q);
            if (p.equals("reports/bitacora_report") && get) return logReport(user(token), q);
        } else if (path.matches("/go/devices/[^/]+/(all|list)")) {
            String code = decode(seg[2]);
            if (seg[3].equals("all") && get) return devices(user(key), code, null);
            if (seg[3].equals("list") && post) return devices(user(key), code, body);
        } else if (path.equals("/feed/positions") && post) {
            return feed(body);
        } else if (path.matches("/icons/\\w+\\.png") && get && state.getAsJsonObject("alert_colors").has(seg[1].replace(".png", ""))) {
            return png(seg[1].replace(".png", ""), false);
        } else if (path.matches("/images/notification_\\d+\\.png") && get) {
            JsonObject n = find(state.getAsJsonArray("notifications"), seg[1].replaceAll("\\D", ""));
            if (n != null) return png(s(n, "kind"), true);
        }
        throw new Fail(404, "No encontrado");
    }

    private JsonObject user(String token) {
        JsonObject sessions = state.getAsJsonObject("sessions");
        if (token == null || !sessions.has(token)) throw new Fail(403, "Sesión inválida");
        return find(state.getAsJsonArray("users"), sessions.get(token).getAsString());
    }

    private String base() {
        return "http://127.0.0.1:" + httpPort;
    }

    private static JsonObject result(List<String> errors) {
        JsonObject o = obj("success", errors.isEmpty());
        if (!errors.isEmpty()) o.add("errors", GSON.toJsonTree(errors));
        return o;
    }

    // ------------------------------------------------------------------ session, account, units

    private JsonObject login(JsonObject body) {
        String username = s(body, "username"), password = s(body, "password");
        for (JsonObject u : objects(state.getAsJsonArray("users"))) {
            if (username == null || !username.trim().equalsIgnoreCase(s(u, "username")) || !s(u, "password").equals(password)) continue;
            String token = UUID.randomUUID().toString().replace("-", "");
            state.getAsJsonObject("sessions").addProperty(token, i(u, "id"));
            for (String k : new String[] {"model", "identifier", "fcm_token"}) u.addProperty(k, s(body, k));
            JsonObject company = state.getAsJsonObject("company");
            return obj("user", obj("token", token, "ws_url", "ws://127.0.0.1:" + wsPort + "/", "code", s(company, "code"),
                    "full_name", s(u, "full_name"), "company", s(company, "name"), "devices_count", unitsOf(u, null).size()));
        }
        throw new Fail(401, "Usuario o contraseña inválida");
    }

    private JsonObject logout(String token) {
        user(token);
        state.getAsJsonObject("sessions").remove(token);
        return obj("success", true);
    }

    private JsonObject patchSettings(JsonObject u, JsonObject body) {
        JsonObject in = body.has("settings") && body.get("settings").isJsonObject() ? body.getAsJsonObject("settings") : body;
        JsonObject changed = new JsonObject();
        List<String> errors = new ArrayList<>();
        String[][] allowed = {{"odometer_unit", "km", "mi"}, {"temperature_unit", "c", "f"}, {"date_format", "lat", "usa"},
                {"cluster", "true", "false"}, {"mobile_notification", "true", "false"}};
        for (String[] a : allowed) {
            String v = s(in, a[0]);
            if (!in.has(a[0])) continue;
            if (!a[1].equals(v) && !a[2].equals(v)) errors.add("Valor inválido para " + a[0] + ": " + v);
            else if (a[1].equals("true")) changed.addProperty(a[0], Boolean.parseBoolean(v));
            else changed.addProperty(a[0], v);
        }
        if (in.has("time_zone")) {
            if (Arrays.asList(TimeZone.getAvailableIDs()).contains(s(in, "time_zone"))) changed.add("time_zone", in.get("time_zone"));
            else errors.add("Zona horaria inválida: " + s(in, "time_zone"));
        }
        if (errors.isEmpty()) {
            for (Map.Entry<String, JsonElement> e : changed.entrySet()) u.getAsJsonObject("settings").add(e.getKey(), e.getValue());
        }
        return result(errors);
    }

    private JsonObject users(JsonObject me) {
        JsonArray list = new JsonArray();
        for (JsonObject u : objects(state.getAsJsonArray("users"))) {
            list.add(obj("id", i(u, "id"), "username", s(u, "username"), "full_name", s(u, "full_name"),
                    "role_name", s(u, "role_name"), "devices_count", unitsOf(u, null).size()));
        }
        return obj("users", list);
    }

    private JsonObject firebase(JsonObject u, JsonObject body) {
        String token = s(body, "fcm_token");
        if (token == null || token.trim().isEmpty()) return result(Collections.singletonList("El token no puede estar vacío"));
        u.addProperty("fcm_token", token);
        return result(Collections.<String>emptyList());
    }

    /** The units of the user's groups (or of one group when groupId is given). */
    private List<JsonObject> unitsOf(JsonObject user, String groupId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject u : objects(state.getAsJsonArray("units"))) {
            boolean mine = false;
            for (JsonElement g : user.getAsJsonArray("group_ids")) mine |= g.getAsString().equals(s(u, "group_id"));
            if (groupId != null ? s(u, "group_id").equals(groupId) : mine) out.add(u);
        }
        return out;
    }

    private JsonObject groups(JsonObject me) {
        JsonArray list = new JsonArray();
        for (JsonElement gid : me.getAsJsonArray("group_ids")) {
            JsonObject g = find(state.getAsJsonArray("groups"), gid.getAsString());
            if (g == null) continue;
            JsonArray units = new JsonArray();
            for (JsonObject u : unitsOf(me, gid.getAsString())) {
                JsonObject p = Fleet.latest(u);
                units.add(obj("id", i(u, "id"), "imei", s(u, "imei"), "name", s(u, "name"),
                        "engine_status", i(p, "engine_status"), "speed", d(p, "speed")));
            }
            list.add(obj("id", i(g, "id"), "name", s(g, "name"), "units", units));
        }
        return obj("groups", list);
    }

    private JsonObject devices(JsonObject me, String code, JsonObject body) {
        if (!code.equals(s(state.getAsJsonObject("company"), "code"))) throw new Fail(404, "Empresa no encontrada: " + code);
        List<String> wanted = new ArrayList<>();
        if (body != null && body.has("imeis") && body.get("imeis").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("imeis")) wanted.add(e.getAsString());
        }
        JsonArray list = new JsonArray();
        for (JsonObject u : objects(state.getAsJsonArray("units"))) {
            if (body == null || wanted.contains(s(u, "imei"))) list.add(Fleet.device(u));
        }
        return obj("devices", list);
    }

    private JsonObject unitByImei(String imei) {
        for (JsonObject u : objects(state.getAsJsonArray("units"))) if (s(u, "imei").equals(imei)) return u;
        return null;
    }

    /** The GPS devices' side: stores a position as the unit's latest and pushes it on the websocket. */
    private JsonObject feed(JsonObject b) {
        JsonObject u = unitByImei(s(b, "imei"));
        if (u == null) throw new Fail(404, "Unidad no encontrada: " + s(b, "imei"));
        JsonObject prev = Fleet.latest(u);
        double lat = num(b, "lat", d(prev, "lat")), lng = num(b, "lng", d(prev, "lng")), speed = num(b, "speed", d(prev, "speed"));
        double limit = num(state.getAsJsonObject("company"), "speed_limit", 80);
        String engine = b.has("engine_status") ? s(b, "engine_status") : null;
        String event = s(b, "event") != null ? s(b, "event") : speed > limit ? "Exceso de velocidad" : "Posición";
        JsonObject p = Fleet.position(state, System.currentTimeMillis(), lat, lng, speed, (int) num(b, "heading", i(prev, "heading")),
                engine == null ? i(prev, "engine_status") : engine.matches("(?i)1|on|true") ? 1 : 3,
                num(b, "odometer", d(prev, "odometer") + Fleet.km(d(prev, "lat"), d(prev, "lng"), lat, lng)),
                num(b, "temperature", d(prev, "temperature")), (int) num(b, "battery", i(prev, "battery")), event);
        u.getAsJsonArray("positions").add(p);
        if (speed > limit && d(prev, "speed") <= limit) { // passing the limit raises an alert, as the service does
            JsonArray ns = state.getAsJsonArray("notifications");
            ns.add(obj("id", nextId(ns), "kind", "speeding", "title", "Exceso de velocidad", "unit_id", i(u, "id"),
                    "time", l(p, "time"), "seen", false, "report", true,
                    "extra", JsonParser.parseString("[[\"Límite de velocidad\",\"Fixnum\"," + (int) limit + "]]")));
        }
        if (ws != null) ws.broadcast("3|" + s(u, "imei") + "|" + d(p, "lat") + "|" + d(p, "lng") + "|" + d(p, "speed"));
        JsonObject out = result(Collections.<String>emptyList());
        out.add("device", Fleet.device(u));
        return out;
    }

    private static int nextId(JsonArray items) {
        int id = 0;
        for (JsonObject o : objects(items)) id = Math.max(id, i(o, "id"));
        return id + 1;
    }

    // ------------------------------------------------------------------ places and zones

    private JsonObject places(JsonObject me, String kind) {
        JsonArray out = new JsonArray();
        for (JsonObject o : objects(state.getAsJsonArray(kind))) {
            if (o.get("shared").getAsBoolean() || i(o, "user_id") == i(me, "id")) out.add(shape(o));
        }
        return obj(kind, out);
    }

    /** A stored place as the API shows it: no owner, polygon points as [{lat, lng}]. */
    private static JsonObject shape(JsonObject o) {
        JsonObject c = o.deepCopy();
        c.remove("user_id");
        if (c.has("points")) {
            JsonArray pts = new JsonArray();
            for (JsonElement e : c.remove("points").getAsJsonArray()) {
                pts.add(obj("lat", e.getAsJsonArray().get(0), "lng", e.getAsJsonArray().get(1)));
            }
            c.add("polygon_points", pts);
        }
        return c;
    }

    /** POST markers, geofences or circular_geofences: {"<key>": {...}} → {"<key>": {...}} or {"errors": [...]}. */
    private JsonObject createPlace(JsonObject me, String kind, String key, JsonObject body) {
        JsonObject in = body.has(key) && body.get(key).isJsonObject() ? body.getAsJsonObject(key) : new JsonObject();
        List<String> errors = new ArrayList<>();
        String name = s(in, "name") == null ? "" : s(in, "name").trim();
        if (name.isEmpty()) errors.add("El nombre no puede estar vacío");
        JsonObject place = obj("id", nextId(state.getAsJsonArray(kind)), "name", name);
        if (kind.equals("geofences")) {
            JsonArray pts = new JsonArray();
            JsonElement raw = in.has("points") ? in.get("points") : in.get("polygon_points");
            for (JsonElement e : raw != null && raw.isJsonArray() ? raw.getAsJsonArray() : new JsonArray()) {
                if (!e.isJsonObject()) continue;
                double lat = num(e.getAsJsonObject(), "lat", 999), lng = num(e.getAsJsonObject(), "lng", 999);
                if (Math.abs(lat) <= 90 && Math.abs(lng) <= 180) pts.add(GSON.toJsonTree(new double[] {lat, lng}));
            }
            if (pts.size() < 3) errors.add("La zona necesita al menos 3 puntos");
            place.add("points", pts);
        } else {
            double lat = num(in, "latitude", 999), lng = num(in, "longitude", 999);
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) errors.add("La latitud y la longitud deben ser números válidos");
            place.addProperty("latitude", lat);
            place.addProperty("longitude", lng);
            if (kind.equals("circular_geofences")) {
                double radius = num(in, "radius", 0);
                if (!(radius > 0)) errors.add("El radio debe ser mayor que cero");
                place.addProperty("radius", Fleet.round(radius, 1));
            }
        }
        if (!kind.equals("markers")) place.addProperty("risk_zone", "true".equals(s(in, "risk_zone")));
        place.addProperty("shared", "true".equals(s(in, "shared")));
        place.addProperty("user_id", i(me, "id"));
        if (!errors.isEmpty()) return obj("errors", GSON.toJsonTree(errors));
        state.getAsJsonArray(kind).add(place);
        return obj(key, shape(place));
    }

    // ------------------------------------------------------------------ notifications

    private JsonObject notifications(JsonObject me, Map<String, String> q) {
        JsonObject params = GSON.toJsonTree(q).getAsJsonObject();
        int perPage = Math.max(1, (int) num(params, "per_page", 15)), page = Math.max(1, (int) num(params, "page", 1));
        List<JsonObject> all = objects(state.getAsJsonArray("notifications"));
        all.sort(new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return l(a, "time") != l(b, "time") ? Long.compare(l(b, "time"), l(a, "time")) : i(b, "id") - i(a, "id");
            }
        });
        JsonArray out = new JsonArray();
        for (JsonObject n : all.subList(Math.min(all.size(), (page - 1) * perPage), Math.min(all.size(), page * perPage))) {
            JsonObject unit = find(state.getAsJsonArray("units"), String.valueOf(s(n, "unit_id")));
            out.add(obj("id", i(n, "id"), "title", s(n, "title"), "icon", base() + "/icons/" + s(n, "kind") + ".png",
                    "device_name", unit == null ? "null" : s(unit, "name"), "seen", n.get("seen").getAsBoolean(),
                    "created_at", ISO_UTC.format(Instant.ofEpochMilli(l(n, "time")))));
        }
        JsonObject res = obj("notifications", out);
        res.addProperty("total", all.size());
        return res;
    }

    private JsonObject notification(JsonObject me, String id) {
        JsonObject n = find(state.getAsJsonArray("notifications"), id);
        if (n == null) throw new Fail(404, "Notificación no encontrada");
        n.addProperty("seen", true);
        return obj("data", detailRows(n), "link", n.get("report").getAsBoolean() ? "/reports/files/alerta_" + id + ".csv" : "");
    }

    /** The alert's rows, the unit's values taken from its position at the alert's time. */
    private JsonArray detailRows(JsonObject n) {
        JsonArray rows = new JsonArray();
        JsonObject unit = find(state.getAsJsonArray("units"), String.valueOf(s(n, "unit_id")));
        if (unit != null) rows.add(obj("title", "Unidad", "type", "String", "value", s(unit, "name")));
        rows.add(obj("title", "Evento", "type", "String", "value", s(n, "title")));
        rows.add(obj("title", "Fecha", "type", "DateTime", "value", ISO_UTC.format(Instant.ofEpochMilli(l(n, "time")))));
        if (n.has("description")) rows.add(obj("title", "Descripción", "type", "String", "value", s(n, "description")));
        if (unit != null) {
            JsonObject p = null;
            for (JsonObject c : objects(unit.getAsJsonArray("positions"))) if (p == null || l(c, "time") <= l(n, "time")) p = c;
            rows.add(obj("title", "Velocidad", "type", "Float", "value", d(p, "speed")));
            rows.add(obj("title", "Odómetro", "type", "Float", "value", d(p, "odometer")));
            rows.add(obj("title", "Temperatura", "type", "Float", "value", d(p, "temperature")));
            rows.add(obj("title", "Batería", "type", "Fixnum", "value", i(p, "battery")));
            rows.add(obj("title", "Ubicación", "type", "String", "value", s(p, "address") + ", " + s(p, "city")));
            rows.add(obj("title", "Referencia", "type", "String",
                    "value", Fleet.fmt1(d(p, "reference_distance")) + " km de " + s(p, "reference")));
        }
        for (JsonElement e : n.has("extra") ? n.getAsJsonArray("extra") : new JsonArray()) {
            JsonArray x = e.getAsJsonArray();
            rows.add(obj("title", x.get(0), "type", x.get(1), "value", x.get(2)));
        }
        rows.add(obj("title", "", "type", "Separator", "value", ""));
        rows.add(obj("title", "Imagen", "type", "Image", "value", base() + "/images/notification_" + i(n, "id") + ".png"));
        return rows;
    }

    /** A solid circle (icon) or a small map-like picture (detail image) in the alert kind's colour. */
    private Object[] png(String kind, boolean picture) {
        Color color = Color.decode(s(state.getAsJsonObject("alert_colors"), kind));
        int w = picture ? 320 : 48, h = picture ? 180 : 48;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (picture) {
            g.setColor(new Color(0xEEF2E6));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(8));
            g.drawLine(0, 120, w, 60);
            g.drawLine(110, 0, 150, h);
        }
        g.setColor(color);
        g.fillOval(picture ? w / 2 - 14 : 2, picture ? h / 2 - 14 : 2, picture ? 28 : w - 4, picture ? 28 : h - 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Object[] {"image/png", out.toByteArray(), null};
    }

    // ------------------------------------------------------------------ reports

    private JsonObject report(JsonObject me, JsonObject body) {
        List<String> errors = new ArrayList<>();
        JsonElement imei = body.get("imei");
        if (imei != null && imei.isJsonObject()) imei = imei.getAsJsonObject().get("imei");
        JsonArray imeis = imei != null && imei.isJsonArray() ? imei.getAsJsonArray() : new JsonArray();
        if (imei != null && imei.isJsonPrimitive()) imeis.add(imei);
        List<JsonObject> units = new ArrayList<>();
        for (JsonElement e : imeis) {
            JsonObject u = e.isJsonPrimitive() ? unitByImei(e.getAsString()) : null;
            if (u != null && !units.contains(u)) units.add(u);
        }
        if (units.isEmpty()) errors.add("Seleccione al menos una unidad válida");
        String range = s(body, "date_range");
        String[] parts = range == null ? new String[0] : range.split("\\s+-\\s+");
        Long from = parts.length == 2 ? Reports.parse(parts[0]) : null, to = parts.length == 2 ? Reports.parse(parts[1]) : null;
        if (from == null || to == null) errors.add("Rango de fechas inválido: " + range);
        else if (to < from) errors.add("La fecha final es anterior a la inicial");
        String type = s(body, "report_type") == null ? "" : s(body, "report_type");
        if (!errors.isEmpty()) return result(errors);
        to += 59999; // the end minute counts whole
        if ("show".equals(s(body, "commit"))) {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject u : units) for (JsonObject p : Reports.positions(u, from, to)) rows.add(Fleet.connection(u, p));
            rows.sort(new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Long.compare(l(a, "time"), l(b, "time"));
                }
            });
            return obj("report", GSON.toJsonTree(rows));
        }
        String csv = Reports.csv(state, type, units, from, to, body, errors);
        if (csv == null) return result(errors);
        String name = type + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".csv";
        while (state.getAsJsonObject("reports").has(name)) name = name.replace(".csv", "_1.csv");
        state.getAsJsonObject("reports").addProperty(name, csv);
        JsonObject out = result(errors);
        out.add("report", obj("url", base() + "/api/v1/reports/files/" + name, "file_name", name));
        return out;
    }

    /** A report file kept in memory, or the CSV of an alert that has a report link. */
    private Object[] file(String name) {
        String csv = s(state.getAsJsonObject("reports"), name);
        JsonObject n = name.matches("alerta_\\d+\\.csv") ? find(state.getAsJsonArray("notifications"), name.replaceAll("\\D", "")) : null;
        if (csv == null && n != null && n.get("report").getAsBoolean()) {
            StringBuilder sb = new StringBuilder();
            Reports.row(sb, "Campo", "Valor");
            for (JsonObject r : objects(detailRows(n))) {
                if (!s(r, "type").matches("Separator|Image")) Reports.row(sb, s(r, "title"), s(r, "value"));
            }
            csv = sb.toString();
        }
        if (csv == null) throw new Fail(404, "Archivo no encontrado");
        return new Object[] {"text/csv; charset=utf-8", csv.getBytes(StandardCharsets.UTF_8), name};
    }

    private JsonObject drawRoute(JsonObject me, Map<String, String> q) {
        String id = q.getOrDefault("device_id", "");
        JsonObject unit = find(state.getAsJsonArray("units"), id) != null ? find(state.getAsJsonArray("units"), id) : unitByImei(id);
        if (unit == null) throw new Fail(404, "Unidad no encontrada");
        Long from = Reports.parse(q.get("initial")), to = Reports.parse(q.get("final"));
        if (from == null || to == null || to < from) throw new Fail(400, "Fechas inválidas");
        JsonArray out = new JsonArray();
        for (JsonObject p : Reports.positions(unit, from, to + 59999)) out.add(Fleet.connection(unit, p));
        return obj("device_connections", out);
    }

    /** The log file of a group; group_id 0 or blank (what the app sends today) means all of the user's groups. */
    private Object[] logReport(JsonObject me, Map<String, String> q) {
        String gid = q.getOrDefault("group_id", "").trim();
        boolean all = gid.isEmpty() || gid.equals("0");
        if (!all && find(state.getAsJsonArray("groups"), gid) == null) throw new Fail(404, "Grupo no encontrado");
        Long from = Reports.parse(q.get("initial")), to = Reports.parse(q.get("final"));
        if (from == null || to == null || to < from) throw new Fail(400, "Fechas inválidas");
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String name = "bitacora_" + (all ? "0" : gid) + "_" + day.format(new Date(from)) + "_" + day.format(new Date(to)) + ".csv";
        String csv = Reports.log(state, unitsOf(me, all ? null : gid), from, to + 24L * 3600 * 1000 - 1);
        return new Object[] {"text/csv; charset=utf-8", csv.getBytes(StandardCharsets.UTF_8), name};
    }
}
