/*
 * Fields stay package-visible because the Circle constructor reads them directly.
 */
package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.CircleOptions),
 * written from the project's callers. A fluent builder read by the Circle constructor.
 */
public final class CircleOptions {

    LatLng mCenter;
    double mRadius;
    int mStrokeColor = 0xff000000;
    int mFillColor = 0x00000000;
    float mStrokeWidth = 10f;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    /** Radius in metres. */
    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    /** Width in screen pixels. */
    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }
}
