/*
 * Lists the session's devices grouped under group header rows in a table and filters the device
 * rows as the user types. The hosting activity, cast to Papyrus in onCreateView, supplies the
 * session with the groups and the odometer unit. fillUnitsTable rebuilds the whole table and tags
 * each device row with its IMEI. updateDeviceInfo uses that tag to refresh a single row in place.
 * Both need onCreateView to have run first, because they use the inflated view and the activity
 * reference.
 */
package com.dornevia.jchavez17.smarttrack.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dornevia.jchavez17.smarttrack.DeviceElement;
import com.dornevia.jchavez17.smarttrack.GroupElement;
import com.dornevia.jchavez17.smarttrack.Interfaces.Papyrus;
import com.dornevia.jchavez17.smarttrack.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class UnitsFragment extends Fragment implements TextWatcher {
    /**
     * The hosting activity, cast in onCreateView; if the activity does not implement Papyrus, the
     * cast throws.
     */
    Papyrus papyrus;
    /**
     * Groups from the session as of the last fillUnitsTable call.
     */
    ArrayList<GroupElement> groupsList = new ArrayList<>();

    EditText filterText;
    /**
     * Root of the inflated layout, used for every table and row lookup.
     */
    View self;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment manager attaches the view to the container, so it is not attached here.
        this.self = inflater.inflate(R.layout.fragment_units, container, false);

        filterText = (EditText) self.findViewById(R.id.filter_field);

        this.setListeners();

        papyrus = (Papyrus) getActivity();
        return self;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    private void setListeners(){
        // The fragment is its own text watcher, so each edit to the field reaches filter through
        // afterTextChanged.
        filterText.addTextChangedListener(this);
    }

    @Override
    public void onAttach(Context context) {
         super.onAttach(context);
    }

    /**
     * Rebuilds the table from scratch, so calling it again does not duplicate rows; new rows are
     * visible, and the current filter text is applied again only on the next edit.
     */
    public void fillUnitsTable(){
        TableLayout item = (TableLayout) self.findViewById(R.id.unitsTableLayout);
        // The session's odometer setting, passed to getSpeedWithUnit so every speed uses the same
        // unit.
        int unit = papyrus.getSession().getOdometer();
        this.groupsList = papyrus.getSession().getGroupList();
        this.orderGroupsAlphabetically();
        item.removeAllViews();
        for(int i = 0; i < groupsList.size(); i++){

            ArrayList<DeviceElement> devicesInGroupList = groupsList.get(i).getDevicesInGroup();

            View groupRow = getActivity().getLayoutInflater().inflate(R.layout.group_row, null);
            TextView groupNameTextView = (TextView)groupRow.findViewById(R.id.groupNameTextView);
            TextView counterTextView = (TextView)groupRow.findViewById(R.id.devicesCounter);

            groupNameTextView.setText(groupsList.get(i).getGroupName());
            counterTextView.setText(String.valueOf(groupsList.get(i).getDevicesInGroup().size()));
            // A group with no devices gets no header row, so empty groups do not appear.
            if (devicesInGroupList.size() > 0){
                item.addView(groupRow);
            }

            for(int k = 0; k < devicesInGroupList.size(); k++){
                DeviceElement deviceElement = devicesInGroupList.get(k);

                TableRow child = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.unit_row, null);
                TextView nameTextView = (TextView) child.findViewById(R.id.deviceNameTextView);
                TextView speedTextView = (TextView) child.findViewById(R.id.deviceSpeedTextView);
                ImageView statusImageView = (ImageView) child.findViewById(R.id.deviceStatusImageView);

                nameTextView.setText(deviceElement.getName());
                // The IMEI tag is what updateDeviceInfo searches for, so each device needs a
                // distinct IMEI to be updated correctly.
                child.setTag(deviceElement.getImei());
                speedTextView.setText(deviceElement.getSpeedWithUnit(unit));
                statusImageView.setImageResource(deviceElement.engineStatusImage());

                item.addView(child);
            }
        }
    }

    /**
     * Sorts the device lists inside each group in place by name using String.compareTo, so the
     * order is case-sensitive and "Truck" comes before "bus"; the groups keep their session order.
     */
    private void orderGroupsAlphabetically() {
        for(int i = 0; i < groupsList.size(); i++) {
            GroupElement groupElement = groupsList.get(i);
            Collections.sort(groupElement.getDevicesInGroup(), new Comparator<DeviceElement>() {
                @Override
                public int compare(DeviceElement deviceElement1, DeviceElement deviceElement2) {
                    return deviceElement1.getName().compareTo(deviceElement2.getName());
                }
            });
        }
    }

    /**
     * Updates name, speed and status icon of the row tagged with the device's IMEI; when the
     * device has no row, nothing happens.
     */
    public void updateDeviceInfo(DeviceElement device){
        TableRow child = (TableRow) self.findViewWithTag(device.getImei());
        if(child != null){
            int unit = papyrus.getSession().getOdometer();
            TextView nameTextView = (TextView) child.findViewById(R.id.deviceNameTextView);
            TextView speedTextView = (TextView) child.findViewById(R.id.deviceSpeedTextView);
            ImageView statusImageView = (ImageView) child.findViewById(R.id.deviceStatusImageView);

            nameTextView.setText(device.getName());
            speedTextView.setText(device.getSpeedWithUnit(unit));
            statusImageView.setImageResource(device.engineStatusImage());
        }
    }

    /**
     * Case-sensitive substring match on the device name: "Van" shows "Van 2" but hides "van 2".
     */
    public void filter(String text){
        int default_action = View.VISIBLE;
        TableLayout item = (TableLayout) self.findViewById(R.id.unitsTableLayout);

        // With empty text every device row falls back to visible, so clearing the field shows
        // everything again.
        if(text.length() > 0){
            default_action = View.GONE;
        }

        for(int i = 0; i < item.getChildCount(); i++){
            View row = item.getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.deviceNameTextView);

            // Rows with no deviceNameTextView are left as they are.
            if(name != null){
                row.setVisibility(name.getText().toString().indexOf(text) > -1 ? View.VISIBLE : default_action);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    /**
     * Filters after every change to the field, including deletions, using the full current text.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        this.filter(editable.toString());
    }
}
