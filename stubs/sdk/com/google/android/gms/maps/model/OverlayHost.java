/*
 * Overlays call back to their map here.
 */
package com.google.android.gms.maps.model;

/**
 * Part of the stand-in for Google Maps Android API v2; not an SDK type and not used by the app.
 * The stand-in GoogleMap (another package) implements it so that markers, circles and polylines
 * can tell their map about changes.
 */
public interface OverlayHost {

    void overlayChanged();

    void overlayRemoved(Object overlay);

    void showInfoWindow(Marker marker);

    void hideInfoWindow(Marker marker);

    boolean isInfoWindowShown(Marker marker);
}
