/*
 * Plain holder for a named point with id, radius and coordinates.
 */
package com.dornevia.jchavez17.smarttrack;

public class PointOfInterest {
    int pointOfInterestId;
    String pointOfInterestName;
    String pointOfInterestRadius;
    String pointOfInterestLatitude;
    String pointOfInterestLongitude;
}
