/*
 * Drives the tools map and checks what each menu item makes of map taps. Three taps become three
 * markers. Each menu item then starts UploadFormActivity with extras taken from those taps: the
 * place uses the last tap, the polygon uses all taps in order, and the circle uses the first tap
 * with a radius. submit fills the form's name, accepts it and reports which screen came next.
 * stored then finds the saved entry by name in the server state's array for that kind.
 */
package com.dornevia.jchavez17.smarttrack;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TableLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ToolsTest extends AppTestBase {
    /**
     * B is 0.01° north of A, and C is 0.01° west of B.
     */
    private static final LatLng A = new LatLng(25.70, -100.30), B = new LatLng(25.71, -100.30), C = new LatLng(25.71, -100.31);

    @Test
    public void tapsOnTheToolsMapBecomeAPlaceAPolygonAndACircle() {
        logIn("demo", "demo123");
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (LatLng p : Arrays.asList(A, B, C)) tools.gmap.clickMap(p);
        assertEquals(3, tools.gmap.getMarkers().size());

        Intent place = menu(tools, R.id.action_add_location);
        // The place form gets C, the last tap.
        assertEquals(C, new LatLng(place.getDoubleExtra("latitude", 0), place.getDoubleExtra("longitude", 0)));
        // An empty name keeps the form open, so no activity is started and submit returns null;
        // the toast gives the reason.
        assertNull(submit(place, ""));
        assertEquals("Escriba un nombre.", lastToast());
        assertEquals(ToolsActivity.class.getName(), submit(place, "Bodega Norte"));
        // The longitude went through the server's JSON as a double, so it is compared within 1e-9.
        assertEquals(C.longitude, stored("markers", "Bodega Norte").get("longitude").getAsDouble(), 1e-9);

        Intent polygon = menu(tools, R.id.action_add_polygonal_zone);
        assertEquals(Arrays.asList(A, B, C), polygon.getParcelableArrayListExtra("pointsList"));
        assertEquals(ToolsActivity.class.getName(), submit(polygon, "Patio Norte"));
        assertEquals(3, stored("geofences", "Patio Norte").getAsJsonArray("points").size());

        Intent circle = menu(tools, R.id.action_add_circular_zone);
        assertEquals(A, circle.getParcelableExtra("markerPosition"));
        double radius = circle.getDoubleExtra("markerDistance", 0);
        // 1500 ± 100 m fits the distance from A to C. 0.01° of latitude is about 1112 m, and 0.01°
        // of longitude at 25.7° is about 1003 m, which gives about 1497 m. A to B alone would be
        // about 1112 m and fall outside the range.
        assertEquals(1500, radius, 100);
        assertEquals(ToolsActivity.class.getName(), submit(circle, "Radio Norte"));
        // The stored radius must equal the one the form received, within 0.1.
        assertEquals(radius, stored("circular_geofences", "Radio Norte").get("radius").getAsDouble(), 0.1);
    }

    private static Intent menu(ToolsActivity tools, int item) {
        tools.onOptionsItemSelected(new RoboMenuItem(item));
        // Popping the started intent means each menu call sees only the form it opened.
        Intent form = shadowOf(tools).getNextStartedActivity();
        assertEquals(UploadFormActivity.class.getName(), form.getComponent().getClassName());
        return form;
    }

    /** Fills in the name, accepts, and returns the screen the form went back to (null: it stayed). */
    private static String submit(Intent formIntent, String name) {
        UploadFormActivity form = Robolectric.buildActivity(UploadFormActivity.class, formIntent).setup().get();
        TableLayout rows = (TableLayout) form.findViewById(R.id.uploadFormTableLayout);
        ((EditText) rows.getChildAt(0).findViewById(R.id.editText)).setText(name);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.acceptButton));
        settle();
        Intent next = shadowOf(form).getNextStartedActivity();
        // null means the form started no activity.
        return next == null ? null : next.getComponent().getClassName();
    }

    private static JsonObject stored(String kind, String name) {
        synchronized (server) {
            // The entry is found by its "name" field. A kind with no such name gives null, and the
            // caller's get then fails with a NullPointerException.
            for (JsonElement e : server.state().getAsJsonArray(kind)) {
                if (e.getAsJsonObject().get("name").getAsString().equals(name)) return e.getAsJsonObject();
            }
        }
        return null;
    }
}
