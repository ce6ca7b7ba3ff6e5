/*
 * Loads the map asynchronously, keeps each tapped point in pointsList with a marker, and on a menu
 * action sends points to UploadFormActivity as extras. A place uses the last tap, a polygonal zone
 * all taps, and a circular zone the first tap as centre and its distance to the last tap as
 * radius. Points are only ever added, so every action sees all taps made since the screen was
 * created.
 */
package com.dornevia.jchavez17.smarttrack;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/*
*  Tools map: taps place points that become a place, a polygonal zone or a circular zone.
* */
public class ToolsActivity extends Inheritance implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs; the click listener is set there, so taps made before then add no
     * points.
     */
    GoogleMap gmap;
    /**
     * Taps in order, duplicates included; every form action reads this list.
     */
    ArrayList<LatLng> pointsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tools);
        initNavigationToolBar();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.tools_map);
        // Requires a SupportMapFragment with id tools_map in activity_tools; onMapReady is called
        // back later, once the map is ready.
        mapFragment.getMapAsync(this);
    }

    @Override
    String activityName() {
        return "tool_map";
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gmap = googleMap;
        // Starts at a fixed centre, then animates to zoom level 6.
        gmap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(25.6619223, -100.4202031)));
        gmap.animateCamera(CameraUpdateFactory.zoomTo(6));
        gmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Each tap adds both a list entry and a marker, so the two stay in step.
                pointsList.add(latLng);
                gmap.addMarker(new MarkerOptions().position(latLng));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Built here for the three form actions; the other items never use it.
        Intent intent = new Intent(this, UploadFormActivity.class);

        if (id == R.id.action_add_location) {
            if (pointsList.size() > 0) {
                // Only the latest tap is sent: taps A then B send B's latitude and longitude as
                // doubles.
                LatLng point = pointsList.get(pointsList.size() - 1);
                intent.putExtra("title", "Ubicación");
                intent.putExtra("latitude", point.latitude);
                intent.putExtra("longitude", point.longitude);
                startActivity(intent);
            } else
                Toast.makeText(context, "Toque el mapa para marcar la ubicación.", Toast.LENGTH_LONG).show();
            return true;
        }
        if (id == R.id.action_add_polygonal_zone) {
            if (pointsList.size() >= 3) {
                intent.putExtra("title", "Zona Poligonal");
                // LatLng is Parcelable, so the whole list goes as one extra, in tap order.
                intent.putParcelableArrayListExtra("pointsList", pointsList);
                startActivity(intent);
            } else
                Toast.makeText(context, "Toque el mapa para marcar al menos 3 puntos de la zona.", Toast.LENGTH_LONG).show();
            return true;
        }
        if (id == R.id.action_add_circular_zone) {
            if (pointsList.size() >= 2) {
                // Taps between the first and last are ignored: with taps C, X, E, C is the centre
                // and the radius is the distance from C to E.
                LatLng center = pointsList.get(0);
                LatLng edge = pointsList.get(pointsList.size() - 1);
                float[] distance = new float[1];
                // distanceBetween writes the distance in metres into distance[0], which is widened
                // to double for the extra.
                Location.distanceBetween(center.latitude, center.longitude, edge.latitude, edge.longitude, distance);
                intent.putExtra("title", "Zona Circular");
                intent.putExtra("markerPosition", center);
                intent.putExtra("markerDistance", (double) distance[0]);
                startActivity(intent);
            } else
                Toast.makeText(context, "Toque el mapa para marcar el centro y el borde de la zona.", Toast.LENGTH_LONG).show();
            return true;
        }
        if (id == R.id.action_history_tool) {
            startActivity(new Intent(this, HistoryToolActivity.class));
            return true;
        }
        // Any other item falls to the parent's handling.
        return super.onOptionsItemSelected(item);
    }
}
