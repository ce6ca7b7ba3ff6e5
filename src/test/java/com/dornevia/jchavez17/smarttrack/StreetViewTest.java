/*
 * Checks that Street View opens at the unit chosen on the map. The test taps "Camión 02", calls
 * showStreetView and expects a StreetViewActivity intent. It then builds that activity from the
 * intent, asks its panorama fragment for the panorama and compares the panorama's position with
 * the unit's coordinates.
 */
package com.dornevia.jchavez17.smarttrack;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StreetViewTest extends MapScreenBase {

    @Test
    public void streetViewOpensAtTheSelectedUnit() {
        MapActivity map = openMap();
        tap(map, "Camión 02");
        // The method is called directly with a null view rather than through a click on a button.
        map.showStreetView(null);
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), intent.getComponent().getClassName());

        StreetViewActivity street = Robolectric.buildActivity(StreetViewActivity.class, intent).setup().get();
        // Runs work posted during setup so the fragment is attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array carries the panorama out of the anonymous callback, which can only
        // capture effectively final locals.
        final StreetViewPanorama[] panorama = new StreetViewPanorama[1];
        ((StreetViewPanoramaFragment) street.getFragmentManager().findFragmentById(R.id.streetviewpanorama))
                .getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
                    @Override
                    public void onStreetViewPanoramaReady(StreetViewPanorama shown) {
                        panorama[0] = shown;
                    }
                });
        // Idled again in case the ready callback is delivered through the looper; otherwise
        // panorama[0] would stay null and getPosition would throw.
        shadowOf(Looper.getMainLooper()).idle();
        // The comparison uses LatLng equality, not a tolerance.
        assertEquals(new LatLng(25.779, -100.107), panorama[0].getPosition());
    }
}
