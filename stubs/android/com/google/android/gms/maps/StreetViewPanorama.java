// Stand-in for the Google Maps SDK's StreetViewPanorama: keeps the position the app sets; the real
// imagery comes from the Google Play services app, which this host lacks.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class StreetViewPanorama {
    private LatLng position;

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /** Host-facing (no screen to look at): the position last set. */
    public LatLng getPosition() {
        return position;
    }
}
