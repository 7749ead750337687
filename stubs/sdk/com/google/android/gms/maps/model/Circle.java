/*
 * Each setter tells the OverlayHost; stroke, fill and width stay as created, while the SDK Circle
 * has setters for them.
 */
package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.Circle), written from
 * the project's callers. Calls on a circle that was removed or cleared change only the circle.
 */
public final class Circle {

    private final OverlayHost mHost;
    private LatLng mCenter;
    private double mRadius;
    private final int mStrokeColor;
    private final int mFillColor;
    private final float mStrokeWidth;
    private boolean mVisible = true;

    /** Used by the stand-in GoogleMap.addCircle. */
    public Circle(CircleOptions options, OverlayHost host) {
        mHost = host;
        mCenter = options.mCenter;
        mRadius = options.mRadius;
        mStrokeColor = options.mStrokeColor;
        mFillColor = options.mFillColor;
        mStrokeWidth = options.mStrokeWidth;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public void setCenter(LatLng center) {
        mCenter = center;
        mHost.overlayChanged();
    }

    /** Radius in metres. */
    public double getRadius() {
        return mRadius;
    }

    public void setRadius(double radius) {
        mRadius = radius;
        mHost.overlayChanged();
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        mHost.overlayChanged();
    }

    public void remove() {
        mHost.overlayRemoved(this);
    }

    /** Read by the stand-in map view. */
    public int getStrokeColor() {
        return mStrokeColor;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }
}
