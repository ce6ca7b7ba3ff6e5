// Stand-in for the Maps SDK utility library's DefaultClusterRenderer: draws each item of its
// ClusterManager as one marker on the stand-in GoogleMap (no multi-item clusters), calling the
// subclass hooks around each new marker, all on the calling thread.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final LinkedHashMap<T, Marker> markers = new LinkedHashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T item, Marker marker) {
    }

    /** Called by ClusterManager.cluster(): removes the markers of items no longer managed, then
     * renders every item that has no live marker on the map. */
    public void render(List<T> items) {
        for (Map.Entry<T, Marker> entry : new ArrayList<>(markers.entrySet())) {
            boolean live = map.getMarkers().contains(entry.getValue());
            if (!items.contains(entry.getKey()) || !live) {
                if (live) {
                    entry.getValue().remove();
                }
                markers.remove(entry.getKey());
            }
        }
        for (T item : items) {
            if (!markers.containsKey(item)) {
                MarkerOptions options = new MarkerOptions().position(item.getPosition());
                onBeforeClusterItemRendered(item, options);
                Marker marker = map.addMarker(options);
                markers.put(item, marker);
                onClusterItemRendered(item, marker);
            }
        }
    }

    public Marker getMarker(T item) {
        return markers.get(item);
    }

    public T getClusterItem(Marker marker) {
        for (Map.Entry<T, Marker> entry : markers.entrySet()) {
            if (entry.getValue() == marker) {
                return entry.getKey();
            }
        }
        return null;
    }
}
