/*
 * Equality is identity, unlike the SDK's.
 */
package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.LatLng), written from
 * the project's callers. A plain latitude/longitude pair in degrees; nothing is clamped or wrapped.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
