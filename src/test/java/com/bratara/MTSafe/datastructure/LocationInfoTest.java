package com.bratara.MTSafe.datastructure;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Date;

/** A polled last location as it is copied into the one the app holds for the tracker. */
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
        assertEquals(polled.LastAlarmTime + " 22.5425,114.053",
                held.LastAlarmTime + " " + held.LastAlarmLatitude + "," + held.LastAlarmLongitude);
    }
}
