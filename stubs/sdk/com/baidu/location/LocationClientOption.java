/*
 * Only the scan span is stored, and LocationClient reads it through a package-private getter.
 */
package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's LocationClientOption, written from the project's calls
 * only. LocationClient uses only the scan span; the other settings are accepted and have no
 * effect.
 */
public class LocationClientOption {

    private int mScanSpan = 0;

    public LocationClientOption() {
    }

    /**
     * The stand-in always takes the best fix the device has.
     */
    public void setLocationMode(LocationMode mode) {
    }

    /**
     * The stand-in reports the device's coordinates as they are, with no datum shift.
     */
    public void setCoorType(String coorType) {
    }

    /**
     * Milliseconds between reports; 0 or less means a single attempt.
     */
    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }

    /**
     * The stand-in has no address lookup.
     */
    public void setIsNeedAddress(boolean isNeedAddress) {
    }

    int getScanSpan() {
        return mScanSpan;
    }

    public enum LocationMode {
        Hight_Accuracy
    }
}
