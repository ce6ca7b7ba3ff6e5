/*
 * Shows a Street View panorama at a coordinate passed in the starting intent as latitude and
 * longitude extras, with fixed fallback values when they are absent. onCreate asks the panorama
 * fragment for its panorama asynchronously. The ready callback then moves the panorama to the
 * stored position, and the home button closes the screen.
 */
package com.dornevia.jchavez17.smarttrack;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

public class StreetViewActivity extends AppCompatActivity
        implements OnStreetViewPanoramaReadyCallback
{
    double latitude;
    double longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_view);
        StreetViewPanoramaFragment streetViewPanoramaFragment =
                (StreetViewPanoramaFragment) getFragmentManager()
                        .findFragmentById(R.id.streetviewpanorama);
        streetViewPanoramaFragment.getStreetViewPanoramaAsync(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Street View");
        Intent intent = getIntent();
        // Missing extras fall back to fixed coordinates.
        this.latitude = intent.getDoubleExtra("latitude", -33.87365);
        this.longitude = intent.getDoubleExtra("longitude", 151.20689);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean isReturn;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                isReturn = true;
                break;

            default:
                // Items other than home are left to the default handling.
                isReturn = super.onOptionsItemSelected(item);
                break;
        }
        return isReturn;
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama)
    {
        // Moves the panorama to the coordinates read from the intent in onCreate.
        panorama.setPosition(new LatLng(latitude, longitude));
    }

}
