package com.baidu.platform.comapi.map;

import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu Map SDK's Projection, written from the project's calls only.
 * Pixels are relative to the map view's top-left corner; toPixels and fromPixels are inverses.
 */
public interface Projection {

    /**
     * Fills out (or a new Point when out is null) and returns it.
     */
    Point toPixels(GeoPoint point, Point out);

    GeoPoint fromPixels(int x, int y);

    float metersToEquatorPixels(float meters);
}
