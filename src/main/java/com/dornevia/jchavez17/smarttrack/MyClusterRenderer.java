/*
 * Extends the map library's default cluster renderer. Before an item's marker is added, it sets
 * the title and an icon decoded from the unit's engine-status drawable. After the marker exists,
 * it posts a MessageEvent on the default EventBus, so subscribers get the Marker made for each
 * item.
 */
package com.dornevia.jchavez17.smarttrack;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.dornevia.jchavez17.smarttrack.EventBus.MessageEvent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import org.greenrobot.eventbus.EventBus;

/**
 * Draws each unit with its name and engine-status icon, and tells MapActivity (through a
 * MessageEvent) which marker was drawn for which item.
 */
public class MyClusterRenderer extends DefaultClusterRenderer<MyClusterItem> {

    private final Context context;

    public MyClusterRenderer(Context context, GoogleMap map, ClusterManager<MyClusterItem> clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
    }

    @Override
    protected void onBeforeClusterItemRendered(MyClusterItem item, MarkerOptions markerOptions) {
        markerOptions.title(item.getTitle());
        // Decoded anew for each marker drawn; item.getDeviceElement() must not be null.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                context.getResources(), item.getDeviceElement().engineStatusImage())));
    }

    @Override
    protected void onClusterItemRendered(MyClusterItem item, Marker marker) {
        // Each render posts a new event, so an item drawn again is reported again with its new
        // marker.
        EventBus.getDefault().post(new MessageEvent(item, marker));
    }
}
