/*
 * Parses one unit's JSON into plain fields plus a DeviceArea holding its place data, then formats
 * those values for display. Display getters keep metric values when unit is 1 and otherwise
 * convert them, scaling kilometre values by KM_TO_MI. Image getters pick drawables from engine
 * status and heading.
 */
package com.dornevia.jchavez17.smarttrack;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tracked unit as the units API sends it. The place data shown in the info panel lives in
 * deviceArea; units listed inside groups carry only rid, IMEI, name, engine status and speed.
 * Stored with Gson, so it holds plain fields only.
 */
public class DeviceElement {

    /**
     * Miles per kilometre, so 100 km formats as "62.1 mi".
     */
    private static final double KM_TO_MI = 0.621371;

    int rid;
    String imei;
    String name;
    double speed;
    int heading;
    int engineStatus;
    double odometer;
    double temperature;
    int battery;
    String eventTypeName;
    DeviceArea deviceArea;

    public DeviceElement() {
    }

    /**
     * getInt, getDouble and getString throw JSONException when a key is absent, so every key read
     * here must be present; a record with only the five group fields throws.
     */
    public DeviceElement(JSONObject device) throws JSONException {
        this.setRid(device.getInt("id"));
        this.setImei(device.getString("imei"));
        this.setName(device.getString("name"));
        this.setSpeed(device.getDouble("speed"));
        this.setEngineStatus(device.getInt("engine_status"));
        this.heading = device.getInt("heading");
        this.odometer = device.getDouble("odometer");
        this.temperature = device.getDouble("temperature");
        this.battery = device.getInt("battery");
        this.eventTypeName = device.getString("event_type_name");

        // deviceAreaId copies rid, so setRid must run before this line, as it does above.
        this.deviceArea = new DeviceArea();
        this.deviceArea.deviceAreaId = this.rid;
        this.deviceArea.deviceAreaCity = device.getString("city");
        this.deviceArea.deviceAreaStreet = device.getString("address");
        this.deviceArea.deviceAreaReference = device.getString("reference");
        this.deviceArea.deviceAreaDistance = device.getDouble("reference_distance");
        // Coordinates stay as strings and are parsed on each getLatitude or getLongitude call.
        this.deviceArea.deviceAreaLatitude = device.getString("latitude");
        this.deviceArea.deviceAreaLongitude = device.getString("longitude");
        this.deviceArea.deviceAreaUpdateTimeString = device.getString("last_connection");
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    /** The rid as text, e.g. "12". */
    public String getId() {
        return String.valueOf(rid);
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEngineStatus(int engineStatus) {
        this.engineStatus = engineStatus;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getLatitude() {
        // Throws NullPointerException when deviceArea or the stored text is null, as after the
        // no-arg constructor, and NumberFormatException when the text is not a number.
        return Double.parseDouble(deviceArea.deviceAreaLatitude);
    }

    public double getLongitude() {
        return Double.parseDouble(deviceArea.deviceAreaLongitude);
    }

    public String getCity() {
        return deviceArea.deviceAreaCity;
    }

    public String getAddress() {
        return deviceArea.deviceAreaStreet;
    }

    public String getReference() {
        return deviceArea.deviceAreaReference;
    }

    public String getLastConnection() {
        return deviceArea.deviceAreaUpdateTimeString;
    }

    public String getEventTypeName() {
        return eventTypeName;
    }

    public String getBatteryPercentage() {
        // A battery of 87 gives "87%".
        return battery + "%";
    }

    /** unit 1 (SessionManager.getOdometer) gives kilometres, 0 miles, e.g. "1.2 km". */
    public String getDistanceWithUnit(int unit) {
        return withUnit(deviceArea.deviceAreaDistance, unit, "km", "mi");
    }

    /** e.g. "54.3 km/h" or "33.7 mph". */
    public String getSpeedWithUnit(int unit) {
        return withUnit(speed, unit, "km/h", "mph");
    }

    /** e.g. "1234.5 km" or "767.1 mi". */
    public String getOdometerWithUnit(int unit) {
        return withUnit(odometer, unit, "km", "mi");
    }

    /** unit 1 (SessionManager.getTemperature) gives Celsius, 0 Fahrenheit, e.g. "21.5 °C". */
    public String getTemperatureWithUnit(int unit) {
        if (unit == 1) {
            return String.format(Locale.US, "%.1f °C", temperature);
        }
        // Stored value is Celsius: 20 gives 20 * 9 / 5 + 32 = 68.0 °F. Since temperature is a
        // double, 9 / 5 is not cut to 1.
        return String.format(Locale.US, "%.1f °F", temperature * 9 / 5 + 32);
    }

    public int engineStatusImage() {
        // Only 1 counts as running; 0 and any other code show the off icon.
        return engineStatus == 1 ? R.drawable.motor_encendido_chico : R.drawable.motor_apagado_chico;
    }

    /** 45° sectors centred on each point: 0-22 is north, 23-67 north-east, and so on. */
    public int orientationImage() {
        int[] images = {R.drawable.orientation_n, R.drawable.orientation_ne, R.drawable.orientation_e,
                R.drawable.orientation_se, R.drawable.orientation_s, R.drawable.orientation_sw,
                R.drawable.orientation_w, R.drawable.orientation_nw};
        // Adding 22 moves each sector edge to the middle between points: heading 350 gives 372 /
        // 45 = 8 and 8 % 8 = 0, north again; heading 100 gives 122 / 45 = 2, east. The modulo also
        // wraps headings of 360 or more.
        return images[(heading + 22) / 45 % 8];
    }

    /**
     * Also receives speeds in km/h, which scale by the same factor: 54.3 km/h gives 33.7 mph.
     * Locale.US keeps a dot as the decimal separator on any device locale.
     */
    private String withUnit(double kilometres, int unit, String metricUnit, String imperialUnit) {
        if (unit == 1) {
            return String.format(Locale.US, "%.1f %s", kilometres, metricUnit);
        }
        return String.format(Locale.US, "%.1f %s", kilometres * KM_TO_MI, imperialUnit);
    }
}
