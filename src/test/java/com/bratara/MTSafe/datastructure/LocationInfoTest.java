/*
 * Checks that LocationInfo.Clone copies the last alarm's time and position, and that getLatLngInfo
 * gives the GPS latitude when the fix is invalid and nothing else is set.
 */
package com.bratara.MTSafe.datastructure;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** A tracker's last location: as a poll copies it into the one the app holds, and the position it gives. */
@RunWith(RobolectricTestRunner.class)
public class LocationInfoTest {

    @Test
    public void copyCarriesTheLastAlarmWithItsPosition() {
        LocationInfo polled = new LocationInfo();
        polled.GpsInfo = new GPSInfo();
        polled.LastAlarmTime = new Date();
        polled.LastAlarmLatitude = 22.5425;
        polled.LastAlarmLongitude = 114.053;
        LocationInfo held = new LocationInfo();
        held.Clone(polled);
        // All three fields are joined into one string, so a failure shows every copied value at
        // once.
        assertEquals(polled.LastAlarmTime + " 22.5425,114.053",
                held.LastAlarmTime + " " + held.LastAlarmLatitude + "," + held.LastAlarmLongitude);
    }

    @Test
    public void positionWithoutFixOrCellIsTheGpsOne() {
        LocationInfo noFix = new LocationInfo();
        noFix.GpsInfo = new GPSInfo();
        noFix.GpsInfo.GPSValid = false;
        noFix.GpsInfo.Latitude = 22.5;
        // Only Latitude is set; with GPSValid false and no cell data, the result must still be
        // exactly 22.5.
        assertEquals(22.5, noFix.getLatLngInfo().lat(), 0);
    }
}
