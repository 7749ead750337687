package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu Map SDK's MapController, written from the project's calls only.
 * Moves its MapView's centre and zoom level at once (no animation).
 */
public class MapController {

    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mMapView.moveCamera(point, mMapView.getZoomLevel());
    }

    public void setZoom(float zoom) {
        mMapView.moveCamera(mMapView.getMapCenter(), zoom);
    }

    public boolean zoomIn() {
        return zoomBy(1f);
    }

    public boolean zoomOut() {
        return zoomBy(-1f);
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    private boolean zoomBy(float delta) {
        float before = mMapView.getZoomLevel();
        mMapView.moveCamera(mMapView.getMapCenter(), before + delta);
        return mMapView.getZoomLevel() != before;
    }
}
