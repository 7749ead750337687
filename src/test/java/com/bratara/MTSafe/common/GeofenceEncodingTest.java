/*
 * Encodes a GeofenceItem with getEEP2ParamStrPlus, decodes the string with
 * EEP2Helper.hexStringToPolygonGeofence and compares the fields one by one.
 */
package com.bratara.MTSafe.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratara.MTSafe.datastructure.GeofenceItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fence that DrawGeofenceActivity sends as E01 reads back the same when the screens decode EEP 3180–3187. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceEncodingTest {

    @Test
    public void fenceSentToTheDeviceDecodesToTheSameFence() throws Exception {
        GeofenceItem sent = new GeofenceItem(22.543096, 113.947512, 500, "Home", true, false, true);

        GeofenceItem read = EEP2Helper.hexStringToPolygonGeofence(sent.getEEP2ParamStrPlus());

        assertTrue(read.IsSet);
        assertEquals("Home", read.Name);
        // A 1e-6 tolerance lets each coordinate lose at most a microdegree, about 0.1 m, to
        // rounding in the encoding.
        assertEquals(22.543096, read.Latitude, 1e-6);
        assertEquals(113.947512, read.Longitude, 1e-6);
        // The radius has zero tolerance, so it must come back as exactly 500.
        assertEquals(500, read.Radius, 0);
        assertTrue(read.EnterFence);
        assertFalse(read.ExitFence);
    }
}
