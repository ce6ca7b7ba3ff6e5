/*
 * Exercises the map screen against the server. A position posted to the server's feed reaches the
 * app over the websocket, which queues the unit's IMEI; the 5-second refresh then moves the
 * marker. Tapping a marker fills the info panel, the map-type dialog changes the map type, and the
 * close handler hides the panel. A supervisor login shows only that supervisor's group units, with
 * speeds in miles and no temperature.
 */
package com.dornevia.jchavez17.smarttrack;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.dornevia.jchavez17.smarttrack.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class MapTest extends MapScreenBase {
    private static final String IMEI_01 = "865123040011017";
    /**
     * The order matches the expected panel texts below.
     */
    private static final int[] PANEL = {nameTextView, cityTextView, addressTextView, referenceTextView,
            referenceDistanceTextView, speedTextView, odometerTextView, positionTextView, temperatureTextView, batteryTextView};

    @Test
    public void unitsFollowTheFeedAndTheInfoPanelShowsTheTappedUnit() throws IOException {
        MapActivity map = openMap();
        assertEquals(Arrays.asList("Camión 01", "Camión 02", "Tractocamión 03", "Tractocamión 04", "Refrigerado 05"), titles(map));

        // A device reports at the Macroplaza; the websocket queues its IMEI, the 5-s refresh moves its marker.
        LatLng moved = new LatLng(25.6694, -100.3098);
        // Posts again each round, up to 10 times, until the fragment has queued the IMEI.
        for (int i = 0; i < 10 && !fragment(map).getImeisToUpdate().contains(IMEI_01); i++) {
            feed("{\"imei\":\"" + IMEI_01 + "\",\"lat\":25.6694,\"lng\":-100.3098,\"speed\":50,\"odometer\":1000,"
                    + "\"temperature\":20,\"battery\":80}");
            settle();
        }
        // Queuing alone does not move the marker; only the refresh does.
        assertNotEquals(moved, marker(map, "Camión 01").getPosition());
        // Advances 5 seconds of main-looper time so the periodic refresh runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        assertEquals(moved, marker(map, "Camión 01").getPosition());

        tap(map, "Camión 01");
        assertEquals(View.VISIBLE, visibility(map, info_view_layout));
        List<String> panel = new ArrayList<>();
        for (int id : PANEL) panel.add(text(map, id));
        // The panel shows the fed values converted to text: speed 50 gives "50.0 km/h", odometer
        // 1000 gives "1000.0 km", temperature 20 gives "20.0 °C" and battery 80 gives "80%".
        assertEquals(Arrays.asList("Camión 01", "Monterrey", "Av. Constitución 1500, Centro", "Macroplaza", "0.0 km",
                "50.0 km/h", "1000.0 km", "Posición", "20.0 °C", "80%"), panel);

        map.selectMapViewMode(null);
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Satelital", types.getAdapter().getItem(2).toString());
        // Position 2 is "Satelital", which sets the satellite map type.
        types.performItemClick(null, 2, 2);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, gmap(map).getMapType());

        map.closeInfoWindowWasPresse(null);
        assertEquals(View.GONE, visibility(map, info_view_layout));
    }

    @Test
    public void supervisorSeesOnlyHisGroupsUnitsInMilesWithoutTemperature() {
        MapActivity map = Robolectric.buildActivity(MapActivity.class, logIn("supervisor", "norte2024")).setup().get();
        settle();
        // Tractocamión 03 and 04 are not shown for this user.
        assertEquals(Arrays.asList("Camión 01", "Camión 02", "Refrigerado 05"), titles(map));
        tap(map, "Camión 01");
        assertEquals("26.7 mph", text(map, speedTextView));
        assertEquals(View.GONE, visibility(map, temperatureTextView));
    }

    /** A GPS device reporting to the server's feed. */
    private static void feed(String json) throws IOException {
        // Builds the feed address by replacing the "api/v1/" segment of the API domain resource
        // with "feed/positions".
        String url = RuntimeEnvironment.getApplication().getString(R.string.rails_api_domain).replace("api/v1/", "feed/positions");
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // Asking for the response code sends the POST; requiring 200 makes a rejected report fail
        // here and not later in the marker checks.
        assertEquals(HttpURLConnection.HTTP_OK, post.getResponseCode());
    }
}
