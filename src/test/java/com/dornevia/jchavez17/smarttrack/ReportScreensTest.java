/*
 * Robolectric tests for the report screens built on ReportTestBase. Each test fills a screen
 * through its labelled rows and presses accept, then checks the downloaded file and the request
 * JSON that sent() recovers from the "Json debug" log. All screens use the same picked range, so
 * RANGE holds the date_range every request must carry. Further tests cover missing fields, the
 * picker text, a session removed on the server, screens opened before the map, and a denied
 * storage permission.
 */
package com.dornevia.jchavez17.smarttrack;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportScreensTest extends ReportTestBase {
    /**
     * Dates come from dmy, as unpadded day/month/year, and times are in 24-hour form. For example,
     * START on 3 Jan 2024 and END on 5 Jan 2024 give "3/1/2024 14:30 - 5/1/2024 00:15".
     */
    private static final String RANGE = dmy(START) + " 14:30 - " + dmy(END) + " 00:15";

    @Test
    public void multiSelectScreensPostTheirReportAndDownloadIt() throws Exception {
        openMap();
        // Each entry holds the list item's text, the screen it must open and the report type,
        // which is also the download file's prefix before "_".
        Object[][] screens = {{"Odómetro", OdometerActivity.class, "odometer"}, {"Paradas", StopsActivity.class, "stops"},
                {"Temperatura", TemperatureActivity.class, "temperature"}, {"Tiempos", TimeActivity.class, "time"},
                {"Ruta", RouteActivity.class, "route"}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked")
            Activity screen = openFromReports((String) s[0], (Class<? extends Activity>) s[1]);
            choose(screen, "Seleccione el Equipo", "Camión 02", "Refrigerado 05");
            // The selection button sums up a multi-select as a count, here two units.
            assertEquals("2 Dispositivos", button(screen, "Seleccione el Equipo").getText().toString());
            pickRange(screen);
            accept(screen);
            String file = downloaded(s[2] + "_");
            JSONObject sent = sent();
            assertEquals(s[2], sent.getString("report_type"));
            // With two units, the imei object wraps an array holding both imeis.
            assertEquals("[\"865123040022014\",\"865123040055015\"]", sent.getJSONObject("imei").getJSONArray("imei").toString());
            // 02:30 PM and 12:15 AM go out in 24-hour time.
            assertEquals(RANGE, sent.getString("date_range"));
            assertTrue(s[2] + ":\n" + file, file.contains("Camión 02") && file.contains("Refrigerado 05"));
            // A unit that was not chosen must be absent from the file, which shows the report was
            // limited to the selection.
            assertFalse(file.contains("Camión 01"));
        }
    }

    /**
     * History takes a single unit from a spinner, so its imei object holds a plain string rather
     * than an array.
     */
    @Test
    public void historyScreenPostsTheUnitChosenInTheSpinner() throws Exception {
        openMap();
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        Spinner units = row(screen, "Selecciona el Equipo").findViewById(R.id.spinner);
        units.setSelection(indexOf(units.getAdapter(), "Tractocamión 03"));
        pickRange(screen);
        accept(screen);
        String file = downloaded("historic_");
        JSONObject sent = sent();
        assertEquals("historic", sent.getString("report_type"));
        assertEquals("865123040033011", sent.getJSONObject("imei").getString("imei"));
        assertEquals(RANGE, sent.getString("date_range"));
        assertTrue(file, file.contains("Tractocamión 03,865123040033011,"));
        assertFalse(file.contains("Camión 01"));
    }

    @Test
    public void speedScreenNeedsTheSpeedAndPostsIt() throws Exception {
        openMap();
        SpeedActivity screen = Robolectric.buildActivity(SpeedActivity.class).setup().get();
        choose(screen, "Seleccione el Equipo", "Tractocamión 04");
        pickRange(screen);
        accept(screen);
        assertEquals("Favor de llenar todos los campos.", lastToast());
        assertTrue(ShadowLog.getLogsForTag("Json debug").isEmpty());

        ((EditText) row(screen, "Velocidad").findViewById(R.id.editText)).setText("80");
        accept(screen);
        String file = downloaded("speeding_");
        JSONObject sent = sent();
        assertEquals("speeding", sent.getString("report_type"));
        assertEquals(80, sent.getInt("max_speed"));
        assertEquals("[\"865123040044018\"]", sent.getJSONObject("imei").getJSONArray("imei").toString());
        assertEquals(RANGE, sent.getString("date_range"));
        assertTrue(file, file.contains("Tractocamión 04,865123040044018,") && file.contains(",80.0,"));
    }

    @Test
    public void zonesScreenPostsUnitsAndZonesWithOnePrefixEach() throws Exception {
        openMap();
        ZonesActivity screen = Robolectric.buildActivity(ZonesActivity.class).setup().get();
        choose(screen, "Seleccione el Equipo", "Camión 01");
        choose(screen, "Seleccione las zonas", "Base Guadalupe", "Zona Centro Monterrey");
        assertEquals("2 Zonas", button(screen, "Seleccione las zonas").getText().toString());
        pickRange(screen);
        accept(screen);
        String file = downloaded("zone_");
        JSONObject sent = sent();
        assertEquals("zone", sent.getString("report_type"));
        assertEquals("[\"4_1\",\"3_2\"]", sent.getJSONArray("geofence").toString());
        assertEquals("[\"865123040011017\"]", sent.getJSONObject("imei").getJSONArray("imei").toString());
        assertEquals(RANGE, sent.getString("date_range"));
        assertTrue(file, file.contains("Base Guadalupe,Circular,Camión 01,"));
        assertTrue(file, file.contains("Zona Centro Monterrey,Poligonal,Camión 01,"));
    }

    @Test
    public void pickersWriteTwelveHourTimesAndDayMonthYearDates() {
        Button button = new Button(RuntimeEnvironment.getApplication());
        TimePickerFragment time = new TimePickerFragment();
        time.spinnerButton = button;
        int[][] times = {{0, 5}, {12, 0}, {13, 7}, {9, 30}};
        String[] texts = {"12:05 AM", "12:00 PM", "01:07 PM", "09:30 AM"};
        for (int i = 0; i < times.length; i++) {
            time.onTimeSet(null, times[i][0], times[i][1]);
            assertEquals(texts[i], button.getText().toString());
        }
        DatePickerFragment date = new DatePickerFragment();
        date.spinnerButton = button;
        date.onDateSet(null, 2024, 0, 5);
        assertEquals("5/1/2024", button.getText().toString());
        date.onDateSet(null, 2023, 11, 31);
        assertEquals("31/12/2023", button.getText().toString());
    }

    @Test
    public void expiredSessionOnAReportScreenLogsOutAndClosesIt() throws Exception {
        Class<?>[] screens = {OdometerActivity.class, StopsActivity.class, TemperatureActivity.class, TimeActivity.class,
                RouteActivity.class, SpeedActivity.class, ZonesActivity.class, HistoryActivity.class};
        for (Class<?> type : screens) {
            openMap();
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
                // only what the report screen starts is read below
            }
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) type).setup().get();
            synchronized (server) {
                JsonObject sessions = server.state().getAsJsonObject("sessions");
                // The keys are copied first, because removing entries while iterating the object's
                // own key set would fail.
                for (String token : new ArrayList<>(sessions.keySet())) sessions.remove(token);
            }
            // Only history uses a spinner; zones and speed also get their extra field filled, so
            // the request actually goes out to the server.
            if (screen instanceof HistoryActivity) {
                Spinner units = row(screen, "Selecciona el Equipo").findViewById(R.id.spinner);
                units.setSelection(indexOf(units.getAdapter(), "Camión 01"));
            } else {
                choose(screen, "Seleccione el Equipo", "Camión 01");
            }
            if (screen instanceof ZonesActivity) choose(screen, "Seleccione las zonas", "Base Guadalupe");
            if (screen instanceof SpeedActivity) ((EditText) row(screen, "Velocidad").findViewById(R.id.editText)).setText("80");
            accept(screen);
            assertTrue(type.getSimpleName(), screen.isFinishing());
            assertFalse(type.getSimpleName(), new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void reportScreensOpenBeforeTheMapHasSavedAnyUnit() {
        logIn("demo", "demo123");
        Class<?>[] screens = {OdometerActivity.class, StopsActivity.class, TemperatureActivity.class, TimeActivity.class,
                RouteActivity.class, SpeedActivity.class, ZonesActivity.class, HistoryActivity.class,
                HistoryToolActivity.class, LogActivity.class};
        for (Class<?> type : screens) {
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) type).setup().get();
            assertFalse(type.getSimpleName(), screen.isFinishing());
        }
    }

    @Test
    public void aReportWaitsForTheStoragePermissionAndThenDownloads() throws Exception {
        openMap();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RouteActivity screen = Robolectric.buildActivity(RouteActivity.class).setup().get();
        choose(screen, "Seleccione el Equipo", "Camión 01");
        pickRange(screen);
        accept(screen);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(asked.requestedPermissions));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        String file = downloaded("route_");
        assertTrue(file, file.contains("Camión 01"));
    }
}
