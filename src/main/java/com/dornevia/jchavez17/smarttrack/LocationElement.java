/*
 * Holds one map place: either a point of interest or a circular geofence, with id, name,
 * coordinates kept as strings, shared flag, risk-zone flag and radius. It is filled from server
 * JSON by a constructor, by setters or by setLocationFreomJSONObject, and getLocation turns the
 * two coordinate strings into a LatLng.
 */
package com.dornevia.jchavez17.smarttrack;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationElement {

    public LocationElement(){}

    /**
     * The five keys are required. A missing key, or a non-boolean "shared", throws JSONException.
     * getString also accepts numbers, so a latitude of 19.5 is stored as "19.5".
     */
    public LocationElement(JSONObject jsonPointOfInteres) throws JSONException{
        locationElementId = jsonPointOfInteres.getString("id");
        locationElementName = jsonPointOfInteres.getString("name");
        locationElementLatitude = jsonPointOfInteres.getString("latitude");
        locationElementLongitude = jsonPointOfInteres.getString("longitude");
        locationElementPublic = jsonPointOfInteres.getBoolean("shared");

        // risk_zone is optional. If it is absent or JSON null, the default false is kept.
        if (jsonPointOfInteres.has("risk_zone") && !jsonPointOfInteres.isNull("risk_zone")){
            locationElementRiskZone = jsonPointOfInteres.getBoolean("risk_zone");
        }
    }

    //Constructor para geocerca circular o punto de interes segun el tipo
    public LocationElement(JSONObject geofenceElement, String tipo) throws JSONException{
        // "circular" must match exactly, but "point" is matched in any case. A null tipo throws
        // NullPointerException at the second test. Any other value leaves id, name and coordinates
        // null and riskZone false.
        if ("circular".equals(tipo)) {
            fillWithCircularGeofence(geofenceElement);
        }else if (tipo.equalsIgnoreCase("point")){
            fillWithPointOfInteres(geofenceElement);
        }
    }

    private void fillWithCircularGeofence(JSONObject geofenceElement) throws JSONException {
        // The prefix keeps geofence ids apart from point ids: geofence 12 becomes "4_12", while
        // point 12 becomes "3_12".
        locationElementId = "4_" + geofenceElement.getString("id");
        // Coordinates are read as numbers and turned back to text, so they must be numeric; a
        // latitude of 19 is stored as "19.0".
        locationElementLatitude = Double.toString(geofenceElement.getDouble("latitude"));
        locationElementLongitude = Double.toString(geofenceElement.getDouble("longitude"));
        locationElementName = geofenceElement.getString("name");
        // The radius is read as text and then parsed: "150" gives 150.0, and non-numeric text
        // throws NumberFormatException.
        locationElementRadius = Double.valueOf(geofenceElement.getString("radius"));

        if (geofenceElement.has("risk_zone") && !geofenceElement.isNull("risk_zone")){
            locationElementRiskZone = geofenceElement.getBoolean("risk_zone");
        }
    }

    /**
     * Unlike the other fills, this one reads no risk_zone, so the flag stays false.
     */
    private void fillWithPointOfInteres(JSONObject pointOfInteresElement) throws JSONException{
        this.locationElementId = "3_"+pointOfInteresElement.getString("id");
        this.locationElementName = pointOfInteresElement.getString("name");
        this.locationElementLatitude = pointOfInteresElement.getString("latitude");
        this.locationElementLongitude = pointOfInteresElement.getString("longitude");
        this.locationElementPublic = pointOfInteresElement.getBoolean("shared");
    }

    private String locationElementId;
    String locationElementName;
    String locationElementLatitude;
    String locationElementLongitude;



    private Boolean locationElementPublic;
    /**
     * Starts as false, so the getter returns non-null unless a caller passes null to the setter.
     */
    private Boolean locationElementRiskZone = false;
    Double locationElementRadius;

    public String getLocationElementId() {
        return locationElementId;
    }

    public void setLocationElementId(String locationElementId) {
        this.locationElementId = locationElementId;
    }

    public String getLocationElementLatitude() {
        return locationElementLatitude;
    }

    public void setLocationElementLatitude(String locationElementLatitude) {
        this.locationElementLatitude = locationElementLatitude;
    }

    public String getLocationElementLongitude() {
        return locationElementLongitude;
    }

    public Boolean getLocationElementRiskZone() {
        return locationElementRiskZone;
    }

    public void setLocationElementRiskZone(Boolean riskZone) {
        this.locationElementRiskZone = riskZone;
    }

    public void setLocationElementLongitude(String locationElementLongitude) {
        this.locationElementLongitude = locationElementLongitude;
    }

    public String getLocationElementName() {
        return locationElementName;
    }

    public void setLocationElementName(String locationElementName) {
        this.locationElementName = locationElementName;
    }

    public Double getLocationElementRadius() {
        return locationElementRadius;
    }

    public void setLocationElementRadius(Double locationElementRadius) {
        this.locationElementRadius = locationElementRadius;
    }

    public Boolean getLocationElementPublic() { return locationElementPublic; }

    public void setLocationElementPublic(Boolean locationElementPublic) {
        this.locationElementPublic = locationElementPublic;
    }

    /**
     * Reads the keys "lat" and "lng", not "latitude" and "longitude". Only the coordinates are
     * replaced.
     */
    public void setLocationFreomJSONObject(JSONObject jsonObject) throws  JSONException{
        this.locationElementLatitude = jsonObject.getString("lat");
        this.locationElementLongitude = jsonObject.getString("lng");
    }

    /**
     * Parses both stored strings. Null coordinates throw NullPointerException, and non-numeric
     * text throws NumberFormatException.
     */
    public LatLng getLocation(){
        return new LatLng(
                Double.parseDouble(this.getLocationElementLatitude()),
                Double.parseDouble(this.getLocationElementLongitude())
        );
    }

}
