/*
 * Converts positions between raw GPS coordinates, the shifted coordinates this code hands to
 * Google Maps LatLng, and the further-shifted coordinates of the Baidu GeoPoint. gps2Google adds
 * latitude and longitude offsets built by transformLat and transformLon, scaled into degrees by
 * the ellipsoid radii at that latitude, and google2Gps reverses this approximately in one
 * reflection step. gps2Baidu chains gps2Google with bd_encrypt and converts the result to
 * microdegrees. baidu2Gps turns microdegrees back into degrees, applies google2Gps to the point
 * and then applies bd_decrypt. Points outside the rectangle tested by outOfChina pass through the
 * Google step unchanged.
 */
package com.bratara.MTSafe.common;

import static java.lang.Math.PI;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.google.android.gms.maps.model.LatLng;
import com.bratara.MTSafe.datastructure.LatLngInfo;

public class XZPlus {


    /**
     * Semi-major axis and eccentricity squared of the ellipsoid, used to scale the raw offsets
     * into degrees.
     */
    private double earthRadius = 6378245.0;
    private double eccentricitySquared = 0.00669342162296594323;
    /**
     * 百度坐标加密的系数
     */
    private double xPi = 3.14159265358979324 * 3000.0 / 180.0;


    /**
     * 判断是不是在中国以外
     *
     * @param latlng 原始坐标
     */
    public boolean outOfChina(LatLngInfo latlng) {
        // Longitudes outside 72.004 to 137.8347 or latitudes outside 0.8293 to 55.8271 count as
        // outside; values exactly on an edge count as inside.
        return latlng.lng() < 72.004 || latlng.lng() > 137.8347 || latlng.lat() < 0.8293 || latlng.lat() > 55.8271;
    }

    /**
     * 计算纬度上的偏差
     *
     * @param x 横坐标
     * @param y 纵坐标
     */
    private double transformLat(double x, double y) {
        // Callers pass x as longitude minus 105 and y as latitude minus 35; the raw result is only
        // converted to degrees in gps2Google.
        double n = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        n += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        n += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
        n += (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
        return n;

    }

    /**
     * 计算经度上的偏差
     *
     * @param x 横坐标
     * @param y 纵坐标
     */
    private double transformLon(double x, double y) {
        double n = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        n += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        n += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
        n += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
        return n;

    }

    /**
     * 将坐标转为google的坐标，不判断是否在中国以外
     */
    public LatLng gps2Google1(LatLngInfo latLngInfo) {
        // Same arithmetic as the inner branch of gps2Google but without the outOfChina test, so a
        // point anywhere gets shifted.
        double wgLat = latLngInfo.lat();
        double wgLon = latLngInfo.lng();
        double dLat = transformLat(wgLon - 105.0, wgLat - 35.0);
        double dLon = transformLon(wgLon - 105.0, wgLat - 35.0);
        double radLat = wgLat / 180.0 * PI;
        double magic = sin(radLat);
        magic = 1 - eccentricitySquared * magic * magic;
        double sqrtMagic = sqrt(magic);
        // magic is 1 - e² sin²(lat). dLat is divided by the meridian radius a(1-e²)/magic^1.5, and
        // dLon by the parallel radius a/√magic times cos(lat), each multiplied by π/180, which
        // turns both offsets into degrees.
        dLat = (dLat * 180.0) / ((earthRadius * (1 - eccentricitySquared)) / (magic * sqrtMagic) * PI);
        dLon = (dLon * 180.0) / (earthRadius / sqrtMagic * cos(radLat) * PI);
        dLat = wgLat + dLat;
        dLon = wgLon + dLon;
        return new LatLng(dLat, dLon);
    }

    /**
     * 将gps获得的坐标转为google的坐标
     */
    public LatLng gps2Google(LatLngInfo latLngInfo) {
        LatLng res;
        // Outside the rectangle the point is copied as it is.
        if (this.outOfChina(latLngInfo)) {
            res = new LatLng(latLngInfo.lat(), latLngInfo.lng());
        } else {
            double wgLat = latLngInfo.lat();
            double wgLon = latLngInfo.lng();
            double dLat = transformLat(wgLon - 105.0, wgLat - 35.0);
            double dLon = transformLon(wgLon - 105.0, wgLat - 35.0);
            double radLat = wgLat / 180.0 * PI;
            double magic = sin(radLat);
            magic = 1 - eccentricitySquared * magic * magic;
            double sqrtMagic = sqrt(magic);
            dLat = (dLat * 180.0) / ((earthRadius * (1 - eccentricitySquared)) / (magic * sqrtMagic) * PI);
            dLon = (dLon * 180.0) / (earthRadius / sqrtMagic * cos(radLat) * PI);
            res = new LatLng(wgLat + dLat, wgLon + dLon);
        }
        return res;
    }

    /**
     * 将google的坐标近似转为GPS坐标
     */
    public LatLngInfo google2Gps(LatLng latLng) {
        LatLngInfo latLngInfo = new LatLngInfo(latLng.latitude, latLng.longitude);
        // The input g is shifted forward to f, and 2g - f is returned, which assumes the offset at
        // g is close to the offset at the true GPS point, so the result is approximate. For
        // example, if latitude 31.0 shifts to 31.002, the result is 30.998.
        if (!this.outOfChina(latLngInfo)) {
            LatLng mLatLng = gps2Google(latLngInfo);
            latLngInfo = new LatLngInfo(latLngInfo.lat() * 2 - mLatLng.latitude, latLngInfo.lng() * 2 - mLatLng.longitude);
        }
        return latLngInfo;
    }

    /////////////////////////////////////////////////////////百度坐标系的转换方法////////////////////////////////////////////////////////

    private LatLngInfo bd_encrypt(LatLng latLng) {
        double x = latLng.longitude;
        double y = latLng.latitude;
        // A small distortion of radius and angle is followed by a fixed shift of 0.0065 in
        // longitude and 0.006 in latitude; bd_decrypt removes the shift first and then applies the
        // opposite distortions.
        double z = sqrt(x * x + y * y) + 0.00002 * sin(y * xPi);
        double theta = atan2(y, x) + 0.000003 * cos(x * xPi);
        double bd_lng = z * cos(theta) + 0.0065;
        double bd_lat = z * sin(theta) + 0.006;
        return new LatLngInfo(bd_lat,bd_lng);
    }

    private LatLngInfo bd_decrypt(LatLngInfo latLngInfo) {
        double x = latLngInfo.lng() - 0.0065;
        double y = latLngInfo.lat() - 0.006;
        double z = sqrt(x * x + y * y) - 0.00002 * sin(y * xPi);
        double theta = atan2(y, x) - 0.000003 * cos(x * xPi);
        double bd_lng = z * cos(theta);
        double bd_lat = z * sin(theta);
        return new LatLngInfo(bd_lat, bd_lng);
    }


    public GeoPoint gps2Baidu(LatLngInfo latLngInfo) {
        LatLngInfo toc2d = bd_encrypt(gps2Google(latLngInfo));
        // GeoPoint is built from lat1E6 and lng1E6, the scale that baidu2Gps undoes by dividing by
        // 1,000,000.
        return new GeoPoint(toc2d.lat1E6(), toc2d.lng1E6());
    }

    public LatLngInfo baidu2Gps(GeoPoint geoPoint) {
        // The cast to double comes before the division, which keeps the fractional degrees that
        // integer division would drop.
        LatLng fromc2d = new LatLng((double) geoPoint.getLatitudeE6() / 1000000, (double) geoPoint.getLongitudeE6() / 1000000);
        LatLngInfo toc2d = bd_decrypt(google2Gps(fromc2d));
        return toc2d;
    }
}
