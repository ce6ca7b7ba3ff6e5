/*
 * Holds one area record's id, distance, and text fields for city, reference, coordinates, update
 * time and street.
 */
package com.dornevia.jchavez17.smarttrack;

public class DeviceArea {

    int deviceAreaId;
    double deviceAreaDistance;
    String deviceAreaCity;
    String deviceAreaReference;
    String deviceAreaLatitude;
    String deviceAreaLongitude;
    String deviceAreaUpdateTimeString;
    String deviceAreaStreet;
}
