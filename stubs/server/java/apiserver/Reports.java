// Stand-in for the fleet-tracking service's REST API, units API, websocket and the GPS devices'
// feed, written for running and testing the app here. This file parses the app's dates and
// computes the reports (CSV files) from the units' stored positions.
package apiserver;

import static apiserver.Fleet.*;

import com.google.gson.*;

import java.time.*;
import java.util.*;
import java.util.regex.*;

final class Reports {
    private static final Pattern DATE_TIME = Pattern.compile("\\s*(\\d{1,2})/(\\d{1,2})/(\\d{4})"
            + "(?:\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\s*(?:([AaPp])\\.?\\s*[Mm]\\.?)?)?\\s*");

    private Reports() {}

    /** "d/M/yyyy", "d/M/yyyy HH:mm" or "d/M/yyyy hh:mm AM" in the JVM's time zone; null if invalid. */
    static Long parse(String text) {
        Matcher m = DATE_TIME.matcher(text == null ? "" : text);
        if (!m.matches()) return null;
        try {
            int hour = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
            if (m.group(7) != null) {
                if (hour < 1 || hour > 12) return null;
                hour = hour % 12 + (m.group(7).equalsIgnoreCase("p") ? 12 : 0);
            }
            return LocalDateTime.of(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)),
                    hour, m.group(5) == null ? 0 : Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)))
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeException e) {
            return null;
        }
    }

    /** The unit's positions with from <= time <= to, oldest first. */
    static List<JsonObject> positions(JsonObject unit, long from, long to) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : Fleet.objects(unit.getAsJsonArray("positions"))) {
            if (l(p, "time") >= from && l(p, "time") <= to) out.add(p);
        }
        return out;
    }

    /** The CSV of a downloaded report, or null with a message added to errors. */
    static String csv(JsonObject st, String type, List<JsonObject> units, long from, long to, JsonObject body,
                      List<String> errors) {
        StringBuilder sb = new StringBuilder();
        long end = Math.min(to, System.currentTimeMillis());
        switch (type) {
            case "historic":
            case "route":
                row(sb, "Unidad", "IMEI", "Fecha", "Latitud", "Longitud", "Velocidad (km/h)", "Rumbo", "Motor",
                        "Odómetro (km)", "Temperatura (°C)", "Batería (%)", "Evento", "Ciudad", "Dirección", "Referencia",
                        "Distancia a referencia (km)");
                for (JsonObject u : units) {
                    for (JsonObject p : positions(u, from, to)) {
                        row(sb, s(u, "name"), s(u, "imei"), date(p), s(p, "lat"), s(p, "lng"), s(p, "speed"), s(p, "heading"),
                                engine(p), s(p, "odometer"), s(p, "temperature"), s(p, "battery"), s(p, "event"), s(p, "city"),
                                s(p, "address"), s(p, "reference"), s(p, "reference_distance"));
                    }
                }
                return sb.toString();
            case "odometer":
                row(sb, "Unidad", "IMEI", "Primera posición", "Última posición", "Odómetro inicial (km)",
                        "Odómetro final (km)", "Distancia recorrida (km)");
                for (JsonObject u : units) {
                    List<JsonObject> ps = positions(u, from, to);
                    JsonObject a = ps.isEmpty() ? null : ps.get(0), b = ps.isEmpty() ? null : ps.get(ps.size() - 1);
                    row(sb, s(u, "name"), s(u, "imei"), a == null ? "" : date(a), b == null ? "" : date(b), s(a, "odometer"),
                            s(b, "odometer"), fmt1(a == null ? 0 : d(b, "odometer") - d(a, "odometer")));
                }
                return sb.toString();
            case "speeding":
                double max = Fleet.num(body, "max_speed", Fleet.num(st.getAsJsonObject("company"), "speed_limit", 80));
                if (body.has("max_speed") && Fleet.num(body, "max_speed", -1) < 0) {
                    errors.add("La velocidad máxima debe ser un número");
                    return null;
                }
                row(sb, "Unidad", "IMEI", "Fecha", "Velocidad (km/h)", "Velocidad máxima (km/h)", "Exceso (km/h)",
                        "Ciudad", "Dirección", "Latitud", "Longitud");
                for (JsonObject u : units) {
                    for (JsonObject p : positions(u, from, to)) {
                        if (d(p, "speed") <= max) continue;
                        row(sb, s(u, "name"), s(u, "imei"), date(p), s(p, "speed"), fmt1(max), fmt1(d(p, "speed") - max),
                                s(p, "city"), s(p, "address"), s(p, "lat"), s(p, "lng"));
                    }
                }
                return sb.toString();
            case "stops":
                row(sb, "Unidad", "IMEI", "Inicio", "Fin", "Duración (min)", "Motor encendido durante la parada",
                        "Ciudad", "Dirección", "Referencia", "Latitud", "Longitud");
                for (JsonObject u : units) {
                    List<JsonObject> ps = positions(u, from, to);
                    for (int a = 0; a < ps.size(); a++) {
                        if (d(ps.get(a), "speed") > 0) continue;
                        JsonObject first = ps.get(a);
                        boolean engineOn = false;
                        int b = a;
                        for (; b < ps.size() && d(ps.get(b), "speed") == 0; b++) engineOn |= i(ps.get(b), "engine_status") == 1;
                        long stopEnd = b < ps.size() ? l(ps.get(b), "time") : Math.max(end, l(ps.get(b - 1), "time"));
                        row(sb, s(u, "name"), s(u, "imei"), date(first), Fleet.dateTime(stopEnd),
                                String.valueOf((stopEnd - l(first, "time")) / 60000), engineOn ? "Sí" : "No", s(first, "city"),
                                s(first, "address"), s(first, "reference"), s(first, "lat"), s(first, "lng"));
                        a = b - 1;
                    }
                }
                return sb.toString();
            case "temperature":
                row(sb, "Unidad", "IMEI", "Fecha", "Temperatura (°C)", "Motor", "Ciudad", "Dirección");
                for (JsonObject u : units) {
                    for (JsonObject p : positions(u, from, to)) {
                        row(sb, s(u, "name"), s(u, "imei"), date(p), s(p, "temperature"), engine(p), s(p, "city"), s(p, "address"));
                    }
                }
                return sb.toString();
            case "time":
                row(sb, "Unidad", "IMEI", "Motor encendido (h:mm)", "Motor apagado (h:mm)", "Minutos encendido", "Minutos apagado");
                for (JsonObject u : units) {
                    List<JsonObject> ps = positions(u, from, to);
                    long on = 0, off = 0;
                    for (int a = 0; a < ps.size(); a++) {
                        long t0 = l(ps.get(a), "time"), t1 = a + 1 < ps.size() ? l(ps.get(a + 1), "time") : Math.max(t0, end);
                        if (i(ps.get(a), "engine_status") == 1) on += t1 - t0; else off += t1 - t0;
                    }
                    row(sb, s(u, "name"), s(u, "imei"), hm(on), hm(off), String.valueOf(on / 60000), String.valueOf(off / 60000));
                }
                return sb.toString();
            case "zone":
                // ids come as "3_<polygonal id>" or "4_<circular id>"; the app may repeat the prefix ("4_4_2")
                List<JsonObject> zones = new ArrayList<>();
                if (body.has("geofence") && body.get("geofence").isJsonArray()) {
                    for (JsonElement e : body.getAsJsonArray("geofence")) {
                        String[] parts = e.isJsonPrimitive() ? e.getAsString().split("_") : new String[] {""};
                        boolean circle = parts[0].equals("4");
                        JsonObject z = parts[0].equals("3") || circle ? Fleet.find(st.getAsJsonArray(circle
                                ? "circular_geofences" : "geofences"), parts[parts.length - 1]) : null;
                        if (z != null && !zones.contains(z)) zones.add(z);
                    }
                }
                if (zones.isEmpty()) {
                    errors.add("Seleccione al menos una zona válida");
                    return null;
                }
                row(sb, "Zona", "Tipo", "Unidad", "IMEI", "Fecha", "Velocidad (km/h)", "Motor", "Latitud", "Longitud");
                for (JsonObject z : zones) {
                    boolean circle = z.has("radius");
                    for (JsonObject u : units) {
                        for (JsonObject p : positions(u, from, to)) {
                            if (circle ? Fleet.km(d(p, "lat"), d(p, "lng"), d(z, "latitude"), d(z, "longitude")) * 1000 <= d(z, "radius")
                                    : Fleet.inPolygon(z.getAsJsonArray("points"), d(p, "lat"), d(p, "lng"))) {
                                row(sb, s(z, "name"), circle ? "Circular" : "Poligonal", s(u, "name"), s(u, "imei"), date(p),
                                        s(p, "speed"), engine(p), s(p, "lat"), s(p, "lng"));
                            }
                        }
                    }
                }
                return sb.toString();
            default:
                errors.add("Tipo de reporte desconocido: " + type);
                return null;
        }
    }

    /** The log ("bitácora") of the given units between two instants. */
    static String log(JsonObject st, List<JsonObject> units, long from, long to) {
        StringBuilder sb = new StringBuilder();
        row(sb, "Fecha", "Unidad", "IMEI", "Grupo", "Ciudad", "Dirección", "Referencia", "Velocidad (km/h)", "Motor", "Evento");
        for (JsonObject u : units) {
            String group = s(Fleet.find(st.getAsJsonArray("groups"), s(u, "group_id")), "name");
            for (JsonObject p : positions(u, from, to)) {
                row(sb, date(p), s(u, "name"), s(u, "imei"), group, s(p, "city"), s(p, "address"), s(p, "reference"),
                        s(p, "speed"), engine(p), s(p, "event"));
            }
        }
        return sb.toString();
    }

    static void row(StringBuilder sb, String... cells) {
        for (int n = 0; n < cells.length; n++) {
            String c = cells[n] == null ? "" : cells[n];
            if (c.contains(",") || c.contains("\"") || c.contains("\n")) c = "\"" + c.replace("\"", "\"\"") + "\"";
            sb.append(n == 0 ? "" : ",").append(c);
        }
        sb.append("\r\n");
    }

    private static String date(JsonObject p) {
        return Fleet.dateTime(l(p, "time"));
    }

    private static String engine(JsonObject p) {
        return i(p, "engine_status") == 1 ? "Encendido" : "Apagado";
    }

    private static String hm(long millis) {
        return String.format(Locale.US, "%d:%02d", millis / 3600000, millis / 60000 % 60);
    }
}
