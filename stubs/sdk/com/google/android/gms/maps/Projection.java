package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.Projection), written from the
 * project's callers. Plain web-Mercator with 256-pixel tiles. A snapshot of the camera and view size
 * taken by GoogleMap.getProjection; screen points are relative to the map view's top-left corner.
 */
public final class Projection {

    static final double TILE_SIZE = 256.0;
    private static final double EARTH_RADIUS_M = 6378137.0;
    private static final double MAX_SIN_LAT = 0.9999;

    private final double mScale;
    private final double mCenterX;
    private final double mCenterY;
    private final int mWidth;
    private final int mHeight;

    Projection(LatLng target, float zoom, int width, int height) {
        mScale = TILE_SIZE * Math.pow(2.0, zoom);
        mCenterX = worldX(target.longitude) * mScale;
        mCenterY = worldY(target.latitude) * mScale;
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point(
                (int) Math.round(worldX(location.longitude) * mScale - mCenterX + mWidth / 2.0),
                (int) Math.round(worldY(location.latitude) * mScale - mCenterY + mHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromWorld((point.x - mWidth / 2.0 + mCenterX) / mScale,
                (point.y - mHeight / 2.0 + mCenterY) / mScale);
    }

    /** Screen pixels covered by the given ground distance at the given point. */
    float metresToPixels(LatLng at, double metres) {
        double metresPerPixel = Math.cos(Math.toRadians(at.latitude)) * 2 * Math.PI * EARTH_RADIUS_M / mScale;
        return (float) (metres / metresPerPixel);
    }

    /** Longitude as a fraction 0..1 of the world's width. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction 0..1 of the world's height, north at 0. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-MAX_SIN_LAT, Math.min(MAX_SIN_LAT, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        double longitude = x * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, longitude);
    }
}
