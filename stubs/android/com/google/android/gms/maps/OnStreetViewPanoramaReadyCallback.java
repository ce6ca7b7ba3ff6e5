// Stand-in for the Google Maps SDK's OnStreetViewPanoramaReadyCallback: told when the panorama is ready.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
