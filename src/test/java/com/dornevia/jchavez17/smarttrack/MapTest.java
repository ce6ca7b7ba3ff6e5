package com.dornevia.jchavez17.smarttrack;

import com.dornevia.jchavez17.smarttrack.Fragments.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MapTest extends AppTestBase {

    @Test
    public void mapShowsTheUnitsOfTheUsersGroups() {
        MapActivity map = openMap();
        MapFragment fragment = (MapFragment) map.getSupportFragmentManager().findFragmentById(R.id.tracking_fragment);
        for (Marker m : fragment.getMap().getMarkers()) System.out.println("MARKER " + m.getTitle() + " " + m.getPosition());
        System.out.println("TOAST " + lastToast());
        assertEquals(5, fragment.getMap().getMarkers().size());
    }
}
