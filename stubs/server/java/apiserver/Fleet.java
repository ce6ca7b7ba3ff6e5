// Stand-in for the fleet-tracking service's REST API, units API, websocket and the GPS devices'
// feed, written for running and testing the app here. This file loads the data file into the
// live state, turns each unit's waypoints into its position history, and holds the JSON and
// geometry helpers.
package apiserver;

import com.google.gson.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;

final class Fleet {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Fleet() {}

    /**
     * Reads the data file and builds the live state. Each unit's "positions" rows are waypoints
     * [minutes_ago, lat, lng, speed, engine_on, temperature, battery, event]; between two of them
     * a position is generated every step_minutes (moving along the straight line, speed and
     * engine as at the earlier waypoint), and after the last one until now.
     */
    static JsonObject load(Path dataFile) throws IOException {
        JsonObject st = JsonParser.parseString(
                new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        long now = System.currentTimeMillis(), base = now - now % 60000L;
        st.addProperty("loaded_at", now);
        st.add("sessions", new JsonObject());
        st.add("reports", new JsonObject());
        double limit = num(st.getAsJsonObject("company"), "speed_limit", 80);
        JsonObject step = st.getAsJsonObject("step_minutes");
        for (JsonObject u : objects(st.getAsJsonArray("units"))) {
            JsonArray wps = u.remove("positions").getAsJsonArray(), out = new JsonArray();
            double odo = num(u, "odometer", 0);
            int heading = 0, k = 0;
            JsonObject prev = null;
            for (int w = 0; w < wps.size(); w++) {
                double[] a = row(wps.get(w)), b = w + 1 < wps.size() ? row(wps.get(w + 1)) : null;
                String event = wps.get(w).getAsJsonArray().get(7).getAsString();
                double bMin = b == null ? -1 : b[0], bLat = b == null ? a[1] : b[1], bLng = b == null ? a[2] : b[2];
                if (a[3] > 0 && km(a[1], a[2], bLat, bLng) > 0.001) heading = bearing(a[1], a[2], bLat, bLng);
                boolean on = a[4] == 1;
                int stepMin = (int) num(step, on ? "engine_on" : "engine_off", on ? 10 : 60);
                for (double m = a[0]; m > bMin && m >= 0; m -= stepMin) {
                    double f = b == null ? 0 : (a[0] - m) / (a[0] - b[0]);
                    double lat = lerp(a[1], bLat, f), lng = lerp(a[2], bLng, f);
                    double speed = m == a[0] || a[3] == 0 ? a[3] : a[3] * (1 + 0.06 * Math.sin(k++ * 1.7));
                    if (prev != null) odo += km(d(prev, "lat"), d(prev, "lng"), lat, lng);
                    prev = position(st, base - (long) (m * 60000), lat, lng, speed, heading, on ? 1 : 3, odo,
                            b == null ? a[5] : lerp(a[5], b[5], f), (int) Math.round(b == null ? a[6] : lerp(a[6], b[6], f)),
                            m == a[0] ? event : speed > limit ? "Exceso de velocidad" : "Posición");
                    out.add(prev);
                }
            }
            u.add("positions", out);
        }
        for (JsonObject n : objects(st.getAsJsonArray("notifications"))) {
            n.addProperty("time", base - (long) (num(n, "minutes_ago", 0) * 60000));
        }
        return st;
    }

    private static double[] row(JsonElement e) {
        JsonArray a = e.getAsJsonArray();
        double[] r = new double[7];
        for (int i = 0; i < 7; i++) r[i] = a.get(i).getAsDouble();
        return r;
    }

    /** One stored position; the place fields come from the nearest street and reference point. */
    static JsonObject position(JsonObject st, long time, double lat, double lng, double speed, int heading,
                               int engine, double odometer, double temperature, int battery, String event) {
        JsonArray street = nearest(st.getAsJsonArray("streets"), lat, lng, 2);
        JsonArray ref = nearest(st.getAsJsonArray("references"), lat, lng, 1);
        return obj("time", time, "lat", round(lat, 6), "lng", round(lng, 6), "speed", round(speed, 1),
                "heading", ((heading % 360) + 360) % 360, "engine_status", engine, "odometer", round(odometer, 1),
                "temperature", round(temperature, 1), "battery", Math.max(0, Math.min(100, battery)), "event", event,
                "city", street.get(0).getAsString(), "address", street.get(1).getAsString(),
                "reference", ref.get(0).getAsString(),
                "reference_distance", round(km(lat, lng, ref.get(1).getAsDouble(), ref.get(2).getAsDouble()), 2));
    }

    private static JsonArray nearest(JsonArray rows, double lat, double lng, int latIndex) {
        JsonArray best = null;
        double bestKm = Double.MAX_VALUE;
        for (JsonElement e : rows) {
            JsonArray r = e.getAsJsonArray();
            double dist = km(lat, lng, r.get(latIndex).getAsDouble(), r.get(latIndex + 1).getAsDouble());
            if (dist < bestKm) {
                bestKm = dist;
                best = r;
            }
        }
        return best;
    }

    static JsonObject latest(JsonObject unit) {
        JsonArray ps = unit.getAsJsonArray("positions");
        return ps.get(ps.size() - 1).getAsJsonObject();
    }

    /** A unit as the units API shows it, from its latest position. */
    static JsonObject device(JsonObject u) {
        JsonObject p = latest(u);
        return obj("id", i(u, "id"), "imei", s(u, "imei"), "name", s(u, "name"), "latitude", d(p, "lat"),
                "longitude", d(p, "lng"), "speed", d(p, "speed"), "heading", i(p, "heading"),
                "engine_status", i(p, "engine_status"), "odometer", d(p, "odometer"), "temperature", d(p, "temperature"),
                "battery", i(p, "battery"), "event_type_name", s(p, "event"), "last_connection", dateTime(l(p, "time")),
                "city", s(p, "city"), "address", s(p, "address"), "reference", s(p, "reference"),
                "reference_distance", d(p, "reference_distance"));
    }

    /** A position as the "show" report and draw_route give it. */
    static JsonObject connection(JsonObject u, JsonObject p) {
        return obj("time", l(p, "time"), "date", dateTime(l(p, "time")), "imei", s(u, "imei"),
                "engine_status", i(p, "engine_status") == 1 ? "on" : "off", "orientation", i(p, "heading"),
                "odometer", fmt1(d(p, "odometer")), "lat", d(p, "lat"), "long", d(p, "lng"), "events", s(p, "event"),
                "speed", fmt1(d(p, "speed")) + " km/h");
    }

    // ------------------------------------------------------------------ JSON helpers

    /** {k1: v1, k2: v2, ...}; values are strings, numbers, booleans or JSON elements. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int n = 0; n < kv.length; n += 2) {
            o.add((String) kv[n], kv[n + 1] instanceof JsonElement ? (JsonElement) kv[n + 1] : GSON.toJsonTree(kv[n + 1]));
        }
        return o;
    }

    static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) out.add(e.getAsJsonObject());
        return out;
    }

    static JsonObject find(JsonArray items, String id) {
        for (JsonObject o : objects(items)) if (o.get("id").getAsString().equals(id)) return o;
        return null;
    }

    /** The value as text (null when absent or null). */
    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double d(JsonObject o, String key) {
        return o.get(key).getAsDouble();
    }

    static int i(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }

    static long l(JsonObject o, String key) {
        return o.get(key).getAsLong();
    }

    /** A number given as a number or as text; def when absent or not a number. */
    static double num(JsonObject o, String key, double def) {
        try {
            String v = s(o, key);
            return v == null ? def : Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String dateTime(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(millis));
    }

    static String fmt1(double v) {
        return String.format(Locale.US, "%.1f", v);
    }

    static double round(double v, int places) {
        double scale = Math.pow(10, places);
        return Math.round(v * scale) / scale;
    }

    private static double lerp(double a, double b, double f) {
        return a + (b - a) * f;
    }

    // ------------------------------------------------------------------ geometry

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    /** Initial bearing in whole degrees, 0 = north, clockwise. */
    static int bearing(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
        double deg = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2),
                Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
        return (int) Math.round((deg + 360) % 360) % 360;
    }

    /** Ray casting over [[lat, lng], ...]. */
    static boolean inPolygon(JsonArray points, double lat, double lng) {
        boolean inside = false;
        for (int a = 0, b = points.size() - 1; a < points.size(); b = a++) {
            double[] pa = {points.get(a).getAsJsonArray().get(0).getAsDouble(), points.get(a).getAsJsonArray().get(1).getAsDouble()};
            double[] pb = {points.get(b).getAsJsonArray().get(0).getAsDouble(), points.get(b).getAsJsonArray().get(1).getAsDouble()};
            if ((pa[0] > lat) != (pb[0] > lat) && lng < (pb[1] - pa[1]) * (lat - pa[0]) / (pb[0] - pa[0]) + pa[1]) {
                inside = !inside;
            }
        }
        return inside;
    }
}
