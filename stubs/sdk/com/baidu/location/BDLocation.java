/*
 * Holds one immutable fix; the constructor is package-private, so in this stub only LocationClient
 * creates BDLocation objects.
 */
package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's BDLocation, written from the project's calls only.
 * One position fix, taken from the device's own location providers by LocationClient.
 */
public class BDLocation {

    public static final int TypeGpsLocation = 1;
    public static final int TypeNetWorkLocation = 2;

    private final int mLocType;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private final float mDirection;
    private final float mSpeed;

    BDLocation(int locType, double latitude, double longitude, float radius, float direction, float speed) {
        mLocType = locType;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mDirection = direction;
        mSpeed = speed;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Accuracy in metres.
     */
    public float getRadius() {
        return mRadius;
    }

    public int getLocType() {
        return mLocType;
    }

    /**
     * Bearing in degrees.
     */
    public float getDirection() {
        return mDirection;
    }

    /**
     * Speed in km/h.
     */
    public float getSpeed() {
        return mSpeed;
    }

    /**
     * The stand-in has no address lookup (no network), so this is always null.
     */
    public String getAddrStr() {
        return null;
    }
}
