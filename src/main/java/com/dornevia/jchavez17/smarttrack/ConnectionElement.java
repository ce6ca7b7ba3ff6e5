/*
 * Holds one location report parsed from a JSON object: engine state, heading, coordinates,
 * odometer text, events and speed, with getters and setters for each field. The constructor reads
 * the required keys, and the fields it leaves unset keep Java defaults until their setters are
 * called. getLocation turns the coordinates into a maps LatLng.
 */
package com.dornevia.jchavez17.smarttrack;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionElement {

    int id;
    int engineStatusId;
    String lastUpdate;
    double latitude;
    double longitude;
    String event;
    String speed;
    int orientation;
    int batteryLevel;
    boolean speedAlert;
    String mileage;
    boolean ignitionOn;
    boolean ignitionOff;
    String imei;


    /**
     * Every key read here is required: a missing "engine_status", "orientation", "odometer",
     * "long", "events", "lat" or "speed" makes the org.json getters throw JSONException. id, imei,
     * lastUpdate and batteryLevel are not set here, so they stay 0 or null.
     */
    public ConnectionElement(JSONObject connection) throws JSONException {

        // "on", in any case, gives status id 1 and ignitionOn; any other value gives 3.
        // ignitionOff is true only for "off", so a status such as "idle" leaves both flags false
        // with id 3.
        this.setEngineStatusId(connection.getString("engine_status").equalsIgnoreCase("on")?1:3);
        this.setIgnitionOn(connection.getString("engine_status").equalsIgnoreCase("on"));
        this.setIgnitionOff(connection.getString("engine_status").equalsIgnoreCase("off"));
        this.setOrientation(connection.getInt("orientation"));
        this.setMileage(connection.getString("odometer"));
        this.setLongitude(connection.getDouble("long"));
        this.setEvent(connection.getString("events"));

        this.setLatitude(connection.getDouble("lat"));
        this.setSpeed(connection.getString("speed"));

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public int getEngineStatusId() {
        return engineStatusId;
    }

    public void setEngineStatusId(int engineStatusId) {
        this.engineStatusId = engineStatusId;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public boolean getSpeedAlert() {
        return false;
    }

    public void setSpeedAlert(boolean speedAlert) {
        this.speedAlert = speedAlert;
    }

    public boolean isSpeedAlert() {
        return speedAlert;
    }

    public String getMileage() {
        return mileage;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public boolean isIgnitionOn() {
        return ignitionOn;
    }

    public void setIgnitionOn(boolean ignitionOn) {
        this.ignitionOn = ignitionOn;
    }

    public boolean isIgnitionOff() {
        return ignitionOff;
    }

    public void setIgnitionOff(boolean ignitionOff) {
        this.ignitionOff = ignitionOff;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    /**
     * Builds a new LatLng from the current fields on each call, so later coordinate setters are
     * reflected.
     */
    public LatLng getLocation() {
        return new LatLng(
                this.getLatitude(),
                this.getLongitude()
        );
    }
}
