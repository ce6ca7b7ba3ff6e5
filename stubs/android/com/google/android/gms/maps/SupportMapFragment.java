// Stand-in for the Google Maps SDK's SupportMapFragment: a support Fragment holding one stand-in
// GoogleMap and showing an empty FrameLayout; the real map view comes from the Google Play services
// app, which this host lacks.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Hands the map to the callback later, on the main thread, as the real SDK does. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // Callable off the main thread here, unlike the SDK's, which throws.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
