package com.baidu.mapapi.map;

import android.graphics.Canvas;

/**
 * Stand-in for the Baidu Map SDK's Overlay, written from the project's calls only.
 * The common base of what MapView.getOverlays() holds. MapView draws the overlays in list order
 * (last on top) and offers a tap to them from the top down.
 */
public abstract class Overlay {

    Overlay() {
    }

    void draw(Canvas canvas, MapView mapView) {
    }

    /**
     * Returns true when the overlay took the tap at view pixel (x, y).
     */
    boolean tapAt(int x, int y, MapView mapView) {
        return false;
    }
}
