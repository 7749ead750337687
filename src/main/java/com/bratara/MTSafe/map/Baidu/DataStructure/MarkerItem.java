/*
 * Wraps a Baidu overlay item tied to one Marker overlay: the constructor adds it there, and hide,
 * show and refresh remove, re-add or update it in that marker. Moves, anchor changes and icon
 * changes can refresh at once.
 */
package com.bratara.MTSafe.map.Baidu.DataStructure;

import android.graphics.drawable.Drawable;

import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MarkerItem extends OverlayItem {

    private Marker mMarker = null;

    public MarkerItem(Drawable defaultDrawable, GeoPoint geoPoint, Marker marker) {
        super(geoPoint, "", "");
        mMarker = marker;
        setMarker(defaultDrawable);
        // Centers the icon on its point instead of using the default anchor.
        setAnchor(0.5f, 0.5f);
        // Because the constructor adds it, each new item appears on its marker without a separate
        // call.
        marker.addItem(this);
    }

    public GeoPoint getCenter() {
        return getPoint();
    }

    public void setCenter(GeoPoint geoPoint, boolean refreash) {
        setGeoPoint(geoPoint);
        if (refreash) {
            refresh();
        }
    }

    public void setAnchor(float anchorU, float anchorV, boolean refresh) {
        super.setAnchor(anchorU, anchorV);
        if (refresh) {
            refresh();
        }
    }

    public double getLatitude() {
        // Converts microdegrees to degrees, e.g. 39915000 becomes 39.915.
        return getCenter().getLatitudeE6() / 1e6;
    }

    public double getLongitude() {
        return getCenter().getLongitudeE6() / 1e6;
    }

    public void setIcon(Drawable icon, boolean refresh) {
        setMarker(icon);
        if (refresh) {
            refresh();
        }
    }

    public void refresh() {
        mMarker.updateItem(this);
    }

    public void hide() {
        mMarker.removeItem(this);
    }

    public void show() {
        mMarker.addItem(this);
    }

}
