/*
 * The fields are package-private so that GraphicsOverlay reads them directly.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu Map SDK's Geometry, written from the project's calls only.
 * Holds either a circle (centre and radius in metres) or a polyline, whichever was set last.
 */
public class Geometry {

    GeoPoint mCenter;
    int mRadiusMeters;
    GeoPoint[] mPoints;

    public Geometry() {
    }

    public void setCircle(GeoPoint center, int radiusMeters) {
        mCenter = center;
        mRadiusMeters = radiusMeters;
        mPoints = null;
    }

    public void setPolyLine(GeoPoint[] points) {
        mPoints = points;
        mCenter = null;
    }
}
