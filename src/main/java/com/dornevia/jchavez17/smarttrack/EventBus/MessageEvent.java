package com.dornevia.jchavez17.smarttrack.EventBus;

import com.dornevia.jchavez17.smarttrack.MyClusterItem;
import com.google.android.gms.maps.model.Marker;

/**
 * Posted by MyClusterRenderer once a cluster item has been drawn, with the marker drawn for it.
 */
public class MessageEvent {

    private final MyClusterItem clusterItem;
    private final Marker marker;

    /**
     * The marker is the one the renderer drew for clusterItem. Both stay fixed, so subscribers get
     * the pair exactly as it was rendered.
     */
    public MessageEvent(MyClusterItem clusterItem, Marker marker) {
        this.clusterItem = clusterItem;
        this.marker = marker;
    }

    public MyClusterItem getClusterItem() {
        return clusterItem;
    }

    public Marker getMarker() {
        return marker;
    }
}
