/*
 * Round-trips one Shenzhen GPS fix through XZPlus.gps2Baidu and then baidu2Gps.
 */
package com.bratara.MTSafe.common;

import static org.junit.Assert.assertEquals;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.bratara.MTSafe.datastructure.LatLngInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Baidu maps shift a tracker's GPS fix in China to draw it, and shift a point picked on the map back (geofences). */
@RunWith(RobolectricTestRunner.class)
public class CoordinateShiftTest {

    @Test
    public void gpsFixShiftedForBaiduComesBackWithinAFewMetres() {
        XZPlus xzPlus = new XZPlus();
        LatLngInfo fix = new LatLngInfo(22.543096, 114.057865);

        // GeoPoint keeps microdegrees as integers, hence the division by 1e6 below; a 0.002
        // tolerance around +0.0026 accepts a northward shift from 0.0006 to 0.0046 degrees.
        GeoPoint onMap = xzPlus.gps2Baidu(fix);
        LatLngInfo back = xzPlus.baidu2Gps(onMap);

        // The shift itself is several hundred metres in Shenzhen; the round trip lands within ~5 m.
        assertEquals(22.543096 + 0.0026, onMap.getLatitudeE6() / 1e6, 0.002);
        // 0.00005 degrees is about 5.6 m of latitude and, at 22.5 degrees north, about 5.1 m of
        // longitude.
        assertEquals(fix.lat(), back.lat(), 0.00005);
        assertEquals(fix.lng(), back.lng(), 0.00005);
    }
}
