/*
 * Read-only latitude and longitude pair whose accessors can also return the coordinates scaled by
 * one million.
 */
package com.bratara.MTSafe.datastructure;

//百度 谷歌地图公用
public class LatLngInfo {
    private double m_latitude = 0.0;
    private double m_longitude = 0.0;

    public LatLngInfo(){

    }

    public LatLngInfo(double latitude, double longitude) {
        m_latitude = latitude;
        m_longitude = longitude;
    }

    public double lat(){return m_latitude;}

    public double lng()
    {
        return m_longitude;
    }

    public int lat1E6()
    {
        // The scaled value is truncated toward zero, so 31.1234567 gives 31123456.
        return (int) (m_latitude * 1e6);
    }

    public int lng1E6()
    {
        return (int) (m_longitude * 1e6);
    }

}
