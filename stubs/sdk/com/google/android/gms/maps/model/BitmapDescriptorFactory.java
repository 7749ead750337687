/*
 * Wraps the ID without loading it.
 */
package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps Android API v2
 * (com.google.android.gms.maps.model.BitmapDescriptorFactory), written from the project's callers.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
