/*
 * The Polyline constructor copies this list; later add calls don't reach it.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.PolylineOptions),
 * written from the project's callers. A builder read by the Polyline constructor.
 */
public final class PolylineOptions {

    final List<LatLng> mPoints = new ArrayList<LatLng>();
    float mWidth = 10f;
    int mColor = 0xff000000;

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    /** Width in screen pixels. */
    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }
}
