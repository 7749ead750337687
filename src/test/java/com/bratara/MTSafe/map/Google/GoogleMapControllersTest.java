/*
 * Checks that both Google map controllers can be made with a null GoogleMap, and that
 * MLGGMapHistroyController plays a five-point track on its worker thread, leaving markers and a
 * polyline in the map's own lists, then plays again after the end.
 */
package com.bratara.MTSafe.map.Google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bratara.MTSafe.TestSupport;
import com.bratara.MTSafe.datastructure.SimpleLocationInfo;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The Google map controllers that no screen test reaches: trip playback by a worker thread, and no map. */
@RunWith(RobolectricTestRunner.class)
public class GoogleMapControllersTest {

    @Test
    public void controllersAreMadeWithoutAMap() { // the phone has no Google map
        // Passing means neither constructor throws without a map.
        new MLGGMapRealTimeContoller(null, RuntimeEnvironment.getApplication());
        new MLGGMapHistroyController(null, RuntimeEnvironment.getApplication());
    }

    @Test
    public void playsKeepsTheLastPointsAndPlaysAgain() throws Exception {
        GoogleMap map = ReflectionHelpers.callConstructor(GoogleMap.class);
        MLGGMapHistroyController history = new MLGGMapHistroyController(map, RuntimeEnvironment.getApplication(), 2);
        for (int i = 0; i < 4; i++) {
            history.speedUp(); // 250 ms a step
        }
        List<SimpleLocationInfo> points = new ArrayList<SimpleLocationInfo>();
        for (int i = 0; i < 5; i++) {
            SimpleLocationInfo point = new SimpleLocationInfo();
            point.Latitude = 22.54 + i * 0.001;
            point.Longitude = 114.06;
            points.add(point);
        }
        // These are the map's live lists, so later checks see whatever the controller adds or
        // removes.
        List<?> markers = ReflectionHelpers.getField(map, "mMarkers");
        List<Polyline> lines = ReflectionHelpers.getField(map, "mPolylines");
        history.drawHistoryLine(points);
        history.drawHistoryLine(points); // again while playing
        // The field is read on every check, so the wait follows whichever thread is current after
        // the second drawHistoryLine.
        TestSupport.waitFor(() -> ReflectionHelpers.<Thread>getField(history, "mDrawHistoryThread").getState() == Thread.State.TERMINATED);
        assertEquals(3, markers.size()); // the last two points and the vehicle
        // 0xff000000 is opaque black as an ARGB int.
        assertEquals(0xff000000, lines.get(0).getColor());
        assertEquals(5, lines.get(0).getPoints().size()); // up to the last point

        history.redrawHistoryLine(points); // after the end: plays again
        // Dropping to two markers shows that the earlier playback's markers are cleared before the
        // replay draws.
        TestSupport.waitFor(() -> markers.size() == 2); // the start and the vehicle
        Thread worker = ReflectionHelpers.getField(history, "mDrawHistoryThread");
        history.pause();
        history.destoryThread(); // the paused playback ends
        worker.join(1000);
        assertFalse(worker.isAlive());
    }
}
