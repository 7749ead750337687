/*
 * Fields stay package-visible because the Marker constructor reads them directly.
 */
package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.MarkerOptions),
 * written from the project's callers. A fluent builder read by the Marker constructor.
 */
public final class MarkerOptions {

    LatLng mPosition;
    BitmapDescriptor mIcon;
    String mTitle;
    String mSnippet;
    // Default anchor: the middle of the icon's bottom edge sits on the position.
    float mAnchorU = 0.5f;
    float mAnchorV = 1.0f;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    /** u and v are fractions of the icon's width and height, from its top-left corner. */
    public MarkerOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }
}
