/*
 * Helpers shared by the map tests. Each reaches the GoogleMap through the MapFragment in
 * tracking_fragment, finds markers by title, and reads a view's text or visibility by id.
 */
package com.dornevia.jchavez17.smarttrack;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.dornevia.jchavez17.smarttrack.Fragments.MapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

abstract class MapScreenBase extends AppTestBase {

    static MapFragment fragment(MapActivity map) {
        return (MapFragment) map.getSupportFragmentManager().findFragmentById(R.id.tracking_fragment);
    }

    static GoogleMap gmap(MapActivity map) {
        return fragment(map).getMap();
    }

    /**
     * Returns the first marker with that title, or null if none has it; with duplicate titles the
     * earlier marker wins.
     */
    static Marker marker(MapActivity map, String title) {
        for (Marker m : gmap(map).getMarkers()) {
            if (title.equals(m.getTitle())) return m;
        }
        return null;
    }

    /**
     * Titles come in the map's own marker order, which the tests compare as exact lists.
     */
    static List<String> titles(MapActivity map) {
        List<String> titles = new ArrayList<>();
        for (Marker m : gmap(map).getMarkers()) titles.add(m.getTitle());
        return titles;
    }

    /** Taps the unit's marker and lets the camera callback open the info panel. */
    static void tap(MapActivity map, String unit) {
        gmap(map).clickMarker(marker(map, unit));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }
}
