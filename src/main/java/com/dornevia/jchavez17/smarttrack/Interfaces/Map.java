/*
 * Lets marker listeners move, open, describe and show or hide markers' info window, and reach the
 * map, screen metrics and both marker lists, without knowing the host class.
 */
package com.dornevia.jchavez17.smarttrack.Interfaces;

import android.util.DisplayMetrics;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/**
 * The map host, as the marker listeners see it.
 */
public interface Map {

    void panMap(Marker marker);

    void openMarker(Marker marker);

    DisplayMetrics getMetrics();

    GoogleMap getMap();

    ArrayList<Marker> getPointsOfInterestMarkersList();

    void infoWindowHide();

    void infoWindowShow();

    void fillMapInfoView(Marker marker);

    ArrayList<Marker> getHistoryMarkersList();
}
