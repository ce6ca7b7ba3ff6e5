/*
 * Adapts a tracked device to the maps-utils ClusterItem interface, holding its fixed position,
 * title, snippet and device element. The rendered Marker is attached later through setMarker and
 * is tagged with the device, so code that holds only the marker can reach its device.
 */
package com.dornevia.jchavez17.smarttrack;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

public class MyClusterItem implements ClusterItem {
    /**
     * Null until setMarker is called after rendering.
     */
    private Marker marker;
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final DeviceElement mDeviceElement;

    public MyClusterItem(double lat, double lng, String title, String snippet, DeviceElement deviceElement) {
        mPosition = new LatLng(lat, lng);
        mTitle = title;
        mSnippet = snippet;
        mDeviceElement = deviceElement;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSnippet() {
        return mSnippet;
    }

    public Marker getMarker() {
        return marker;
    }

    public DeviceElement getDeviceElement() { return mDeviceElement; }

    public void setMarker(Marker marker) {
        this.marker = marker;
        // Requires a non-null marker. Tagging it with the device element lets marker callbacks
        // recover the device through getTag.
        this.marker.setTag(mDeviceElement);
    }
}
