/*
 * Checks that the show screen's three switches, stored through SessionManager, decide which layers
 * MapActivity draws. The first flip turns units off and zones and places on, so the map shows
 * place markers and zone shapes. The second flip reverses all three, and the paused-then-resumed
 * map redraws to match without being rebuilt.
 */
package com.dornevia.jchavez17.smarttrack;

import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Polygon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LayersTest extends MapScreenBase {

    @Test
    public void theShowSwitchesDecideWhichLayersTheMapDraws() {
        Intent mapIntent = logIn("demo", "demo123");
        // Each switch is clicked once from its default, giving devices off and zones and places
        // on, as the asserts confirm.
        flipShowSwitches();
        SessionManager settings = new SessionManager(RuntimeEnvironment.getApplication());
        assertTrue(settings.showGeofences() && settings.showMarkers());
        assertFalse(settings.showDevices());

        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, mapIntent).setup();
        settle();
        MapActivity map = controller.get();
        GoogleMap g = gmap(map);
        // With units hidden, the only markers are the saved places, in the map's order.
        assertEquals(Arrays.asList("Base TDN Guadalupe", "Cliente Valle Oriente", "Taller San Nicolás",
                "Gasolinera Santa Catarina", "Cliente Aeropuerto"), titles(map));
        int red = ContextCompat.getColor(map, R.color.redAlphaColor);
        int black = ContextCompat.getColor(map, R.color.blackAlphaColor);
        List<Integer> fills = new ArrayList<>();
        for (Polygon p : g.getPolygons()) fills.add(p.getFillColor());
        for (Circle c : g.getCircles()) fills.add(c.getFillColor());
        // Polygons come first, then circles. Risk zones fill with the red alpha color and all
        // others with black; the third circle's radius is 1500 meters.
        assertEquals(Arrays.asList(black, black, red, black, black, red), fills);
        assertEquals(1500, g.getCircles().get(2).getRadius(), 0.001);

        // Back on the show screen the layers are turned off and the units on; the map, resumed, follows.
        flipShowSwitches();
        // Pausing and resuming makes the map read the switches again; the activity is not rebuilt.
        controller.pause().resume();
        settle();
        // Zones are cleared, and the markers are now the five units.
        assertEquals(0, g.getPolygons().size() + g.getCircles().size());
        assertEquals(Arrays.asList("Camión 01", "Camión 02", "Tractocamión 03", "Tractocamión 04", "Refrigerado 05"), titles(map));
    }

    private static void flipShowSwitches() {
        ShowActivity show = Robolectric.buildActivity(ShowActivity.class).setup().get();
        show.findViewById(R.id.devicesSwitch).performClick();
        show.findViewById(R.id.zonesSwitch).performClick();
        show.findViewById(R.id.markersSwitch).performClick();
    }
}
