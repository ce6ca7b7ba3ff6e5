package com.dornevia.jchavez17.smarttrack.Interfaces;

import android.os.Handler;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * A map whose units are refreshed by Map.Async.UpdateDevices.
 */
public interface UpdateDevicesOnMap {

    /**
     * UpdateDevices clears this list in place, so it must be the live queue.
     */
    ArrayList<String> getImeisToUpdate();

    void getUpdatedDevices(JSONArray imeis);

    Handler getUpdateDevicesHandler();
}
