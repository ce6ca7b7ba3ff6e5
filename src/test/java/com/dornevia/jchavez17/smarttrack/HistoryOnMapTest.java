/*
 * Tests the route history on the map. One test runs the full flow in MapActivity against the
 * server's stored positions: request the history, then delete it. The other calls MapFragment's
 * private icon chooser through reflection on a hand-made route to check which icon each point
 * gets.
 */
package com.dornevia.jchavez17.smarttrack;

import android.view.View;

import com.dornevia.jchavez17.smarttrack.Fragments.MapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HistoryOnMapTest extends MapScreenBase {

    @Test
    public void historyDrawsTheLast12HoursAndDeleteRemovesIt() {
        MapActivity map = openMap();
        GoogleMap g = gmap(map);
        tap(map, "Camión 01");
        map.historyButtonWasPressed(null);
        settle();
        List<Marker> history = fragment(map).getHistoryMarkersList();
        List<LatLng> points = new ArrayList<>();
        for (Marker m : history) points.add(m.getPosition());
        // The route has more than 10 points and ends at the unit's latest position. The polyline
        // passes through exactly the same points, in the same order.
        assertTrue(points.size() > 10);
        assertEquals(new LatLng(25.69683, -100.312), points.get(points.size() - 1));
        assertEquals(points, g.getPolylines().get(0).getPoints());
        assertEquals(View.VISIBLE, visibility(map, R.id.history_view_layout));

        map.deleteHistoryRoutes(null);
        settle();
        assertFalse(g.getMarkers().contains(history.get(0)));
        assertEquals(0, g.getPolylines().size());
        assertEquals(View.GONE, visibility(map, R.id.history_view_layout));
        // After deletion only the five unit markers remain; the history markers and the polyline
        // are gone.
        assertEquals(5, g.getMarkers().size());
    }

    @Test
    public void historyIconsMarkStartEndIgnitionAndStops() throws Exception {
        ArrayList<ConnectionElement> route = new ArrayList<>();
        // The first point always gets "inicio" and the last "icono_final_chico". In between, "on"
        // gives the running-engine icon and "off" the stopped-engine icon. With no engine status,
        // a speed of 0 gives the stop icon and any other speed the new-position icon.
        String[][] points = {{"on", "30.0"}, {"on", "30.0"}, {"off", "0.0"}, {"", "0.0"}, {"", "12.0"}, {"off", "0.0"}};
        for (String[] p : points) {
            route.add(new ConnectionElement(new JSONObject("{orientation:0, odometer:'1', lat:25.7, long:-100.3, events:''}")
                    .put("engine_status", p[0]).put("speed", p[1] + " km/h")));
        }
        MapFragment fragment = new MapFragment();
        // The icon method receives only a point and its index, so the fragment's private list is
        // filled with the route first; both members are private, hence reflection.
        Field list = MapFragment.class.getDeclaredField("historyConnectionElementsList");
        list.setAccessible(true);
        list.set(fragment, route);
        Method icon = MapFragment.class.getDeclaredMethod("getHistoryMarkerIconName", ConnectionElement.class, int.class);
        icon.setAccessible(true);
        List<Object> icons = new ArrayList<>();
        for (int i = 0; i < route.size(); i++) icons.add(icon.invoke(fragment, route.get(i), i));
        assertEquals(Arrays.<Object>asList("inicio", "motor_encendido_chico", "motor_apagado_chico", "icono_parado_chico",
                "nueva_ubicacion_chico", "icono_final_chico"), icons);
    }
}
