package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.CameraUpdate), written from
 * the project's callers. A description of a camera change; GoogleMap.moveCamera applies it.
 */
public final class CameraUpdate {

    static final int KIND_TARGET = 0;
    static final int KIND_TARGET_ZOOM = 1;
    static final int KIND_ZOOM_BY = 2;
    static final int KIND_ZOOM_TO = 3;
    static final int KIND_BOUNDS = 4;

    final int mKind;
    final LatLng mTarget;
    final float mZoom;
    final LatLngBounds mBounds;
    final int mPadding;

    CameraUpdate(int kind, LatLng target, float zoom, LatLngBounds bounds, int padding) {
        mKind = kind;
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }
}
