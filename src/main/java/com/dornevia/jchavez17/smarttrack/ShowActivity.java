/*
 * Shows three switches loaded from the session's map-display settings and writes all three back to
 * the session whenever any one of them changes.
 */
package com.dornevia.jchavez17.smarttrack;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

/*
*  Chooses what the map shows: units, zones and points of interest.
* */
public class ShowActivity extends Inheritance {

    SwitchCompat devicesSwitch, zonesSwitch, markersSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show);
        initNavigationToolBar();

        devicesSwitch = findViewById(R.id.devicesSwitch);
        zonesSwitch = findViewById(R.id.zonesSwitch);
        markersSwitch = findViewById(R.id.markersSwitch);

        // States are set before the listener is attached, so loading the saved values writes
        // nothing back.
        devicesSwitch.setChecked(session.showDevices());
        zonesSwitch.setChecked(session.showGeofences());
        markersSwitch.setChecked(session.showMarkers());

        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // One listener serves all three switches and saves every current state together,
                // not just the toggled one. The second flag is always written as false from this
                // screen.
                session.setMapObjectSettings(devicesSwitch.isChecked(), false,
                        zonesSwitch.isChecked(), markersSwitch.isChecked());
            }
        };
        devicesSwitch.setOnCheckedChangeListener(listener);
        zonesSwitch.setOnCheckedChangeListener(listener);
        markersSwitch.setOnCheckedChangeListener(listener);
    }

    @Override
    String activityName() {
        return "show";
    }
}
