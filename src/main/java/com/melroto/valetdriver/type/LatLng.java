/*
 * Holds a latitude and longitude fixed at construction and read through two getters; values are
 * stored without range checks.
 */
package com.melroto.valetdriver.type;

/**
 * A latitude/longitude pair.
 */
public class LatLng {
    private double latitude;
    private double longitude;

    public LatLng(double latitude, double longitude) {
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
