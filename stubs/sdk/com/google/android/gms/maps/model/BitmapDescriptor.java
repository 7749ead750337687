/*
 * Exposes the resource ID; SDK descriptors are opaque.
 */
package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.BitmapDescriptor),
 * written from the project's callers. It only remembers the drawable resource the icon comes from;
 * the stand-in map view decodes it when drawing.
 */
public final class BitmapDescriptor {

    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    /** Read by the stand-in map view. */
    public int getResourceId() {
        return mResourceId;
    }
}
