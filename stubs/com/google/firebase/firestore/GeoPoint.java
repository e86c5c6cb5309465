// Stand-in for Cloud Firestore's GeoPoint (a latitude/longitude pair stored in a document).
package com.google.firebase.firestore;

public class GeoPoint {

    private final double latitude;
    private final double longitude;

    /**
     * No range check is made here; Firestore throws IllegalArgumentException for a latitude
     * outside -90 to 90 or a longitude outside -180 to 180.
     */
    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
