package com.dornevia.jchavez17.smarttrack.Map.Async;

import com.dornevia.jchavez17.smarttrack.Interfaces.UpdateDevicesOnMap;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Every 5 s, asks for the units whose IMEIs the websocket queued since the last pass and empties
 * the queue. Nothing is asked when the queue is empty.
 */
public class UpdateDevices implements Runnable {

    private static final int UPDATE_INTERVAL_MS = 5000;
    private UpdateDevicesOnMap origin;

    public UpdateDevices(UpdateDevicesOnMap origin) {
        this.origin = origin;
    }

    @Override
    public void run() {
        ArrayList<String> imeisToUpdate = origin.getImeisToUpdate();
        if (imeisToUpdate.size() > 0) {
            // The IMEIs are copied before the clear, so any queued after this point wait for the
            // next pass.
            JSONArray imeis = new JSONArray(imeisToUpdate);
            imeisToUpdate.clear();
            origin.getUpdatedDevices(imeis);
        }
        // Posted again on every pass, even an empty one; it keeps running until it is removed from
        // the handler.
        origin.getUpdateDevicesHandler().postDelayed(this, UPDATE_INTERVAL_MS);
    }
}
