package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu Map SDK's OverlayItem, written from the project's calls only.
 * One marker of an ItemizedOverlay: a point, a drawable, an anchor given as a fraction of the
 * drawable's size ((0.5, 1) puts the bottom centre on the point), a title and a snippet.
 */
public class OverlayItem {

    private GeoPoint mPoint;
    private String mTitle;
    private String mSnippet;
    Drawable mDrawable;
    float mAnchorU = 0.5f;
    float mAnchorV = 1f;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public void setMarker(Drawable marker) {
        mDrawable = marker;
    }

    public void setAnchor(float anchorU, float anchorV) {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public void setGeoPoint(GeoPoint point) {
        mPoint = point;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }
}
