package com.baidu.platform.comapi.basestruct;

/**
 * Stand-in for the Baidu Map SDK's GeoPoint, written from the project's calls only.
 * A latitude/longitude pair in integer microdegrees (degrees times 1e6).
 */
public class GeoPoint {

    private final int mLatitudeE6;
    private final int mLongitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        mLatitudeE6 = latitudeE6;
        mLongitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return mLatitudeE6;
    }

    public int getLongitudeE6() {
        return mLongitudeE6;
    }
}
