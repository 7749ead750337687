/*
 * Width and colour stay as created, while the SDK Polyline has setWidth and setColor.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.Polyline), written
 * from the project's callers.
 */
public final class Polyline {

    private final OverlayHost mHost;
    private List<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;

    /** Used by the stand-in GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options, OverlayHost host) {
        mHost = host;
        mPoints = new ArrayList<LatLng>(options.mPoints);
        mWidth = options.mWidth;
        mColor = options.mColor;
    }

    /** Returns a mutable copy; changes show only after setPoints. */
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<LatLng>(points);
        mHost.overlayChanged();
    }

    /** Read by the stand-in map view. */
    public float getWidth() {
        return mWidth;
    }

    public int getColor() {
        return mColor;
    }
}
