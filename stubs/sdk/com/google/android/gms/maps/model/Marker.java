/*
 * Setters, removal and info-window calls all go to the OverlayHost, and the marker keeps no window
 * state of its own; icon and anchor stay as created, while the SDK Marker has setIcon and
 * setAnchor.
 */
package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.model.Marker), written from
 * the project's callers. Identity equals/hashCode (the project keys maps by markers). Calls on a
 * marker that was removed or cleared change only the marker itself.
 */
public final class Marker {

    private final OverlayHost mHost;
    private LatLng mPosition;
    private final BitmapDescriptor mIcon;
    private String mTitle;
    private String mSnippet;
    private final float mAnchorU;
    private final float mAnchorV;
    private boolean mVisible = true;

    /** Used by the stand-in GoogleMap.addMarker. */
    public Marker(MarkerOptions options, OverlayHost host) {
        mHost = host;
        mPosition = options.mPosition;
        mIcon = options.mIcon;
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
        mAnchorU = options.mAnchorU;
        mAnchorV = options.mAnchorV;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mHost.overlayChanged();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
        mHost.overlayChanged();
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
        mHost.overlayChanged();
    }

    public boolean isVisible() {
        return mVisible;
    }

    /** A hidden marker is not drawn and loses its info window. */
    public void setVisible(boolean visible) {
        mVisible = visible;
        if (!visible) {
            mHost.hideInfoWindow(this);
        }
        mHost.overlayChanged();
    }

    public void remove() {
        mHost.overlayRemoved(this);
    }

    public void showInfoWindow() {
        mHost.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        mHost.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return mHost.isInfoWindowShown(this);
    }

    /** Read by the stand-in map view; null means the default marker shape. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }
}
