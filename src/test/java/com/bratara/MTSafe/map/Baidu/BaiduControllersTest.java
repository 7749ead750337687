/*
 * Drives three Baidu map controllers directly: MLGBMapDrawGeoController's vehicle markers,
 * MLGBMapMonitorController's track line and geofence, and MLGBMapHistroyController's threaded
 * playback of a track. Results are read from the map's overlays, the controllers' markers and, by
 * reflection, private fields such as the map centre and the playback thread.
 */
package com.bratara.MTSafe.map.Baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.bratara.MTSafe.R;
import com.bratara.MTSafe.TestSupport;
import com.bratara.MTSafe.common.XZPlus;
import com.bratara.MTSafe.datastructure.GPSInfo;
import com.bratara.MTSafe.datastructure.LatLngInfo;
import com.bratara.MTSafe.datastructure.LocationInfo;
import com.bratara.MTSafe.datastructure.SimpleLocationInfo;
import com.bratara.MTSafe.map.Baidu.DataStructure.PolyLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The Baidu map controllers that no screen drives this way, on the stand-in map. */
@RunWith(RobolectricTestRunner.class)
public class BaiduControllersTest {

    /**
     * JUnit makes a new test instance for each test method, so each test starts on a fresh MapView
     * with no overlays left over.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final MapView map = new MapView(context);

    @Test
    public void vehiclesAndGeofenceOnTheMonitorAndFenceMaps() {
        MLGBMapDrawGeoController geo = new MLGBMapDrawGeoController(map, context);
        geo.showOneVehicleOnMap(fix(), false);
        geo.showOneVehicleOnMap(fix(), false); // the tracker moved: one icon still
        // The second call for the same tracker must move its existing item rather than add
        // another.
        assertEquals(1, geo.getMarker().getAllItem().size());
        // fix() builds a new object on each call, so removal has to find the tracker by content,
        // not by reference.
        geo.removeVehiclesOnMap(List.of(fix()));
        assertEquals(0, geo.getMarker().getAllItem().size());

        MLGBMapMonitorController monitor = new MLGBMapMonitorController(new MapView(context), context);
        PolyLine line = monitor.drawPolyline(List.of(new LatLngInfo(22.54, 114.06), new LatLngInfo(22.55, 114.07)));
        assertEquals(context.getColor(R.color.main_color), line.getStrokeColor());
        monitor.setDrawGeofence(22.54, 114.06, 300);
        // The expected centre goes through the same GPS-to-Baidu shift, microdegree division and
        // String.valueOf, so the controller must report the shifted centre, not the 22.54 it was
        // given.
        GeoPoint centre = new XZPlus().gps2Baidu(new LatLngInfo(22.54, 114.06));
        assertEquals(String.valueOf(centre.getLatitudeE6() / 1e6), monitor.getGeofenceInfo()[0]);
        // The MapView's private mCenter shows that the map was also moved to the fence centre.
        assertEquals(centre.getLatitudeE6(), ((GeoPoint) ReflectionHelpers.getField(monitor.mMapView, "mCenter")).getLatitudeE6());
    }

    @Test
    public void historyPlaysEachTrackToItsLastPointAndAgain() throws Exception {
        MLGBMapHistroyController history = new MLGBMapHistroyController(map, context, 1);
        for (int i = 0; i < 4; i++) {
            history.speedUp(); // 250 ms a point
        }
        history.drawHistoryLine(track());
        history.play(); // while playing: goes on
        // The condition holds once playback has put a PolyLine on the map with all three points.
        TestSupport.waitFor(() -> line() != null && line().getPoints().size() == 3);
        assertEquals(Color.BLACK, line().getStrokeColor());
        // The marker's first item sits on the third and last point, so the vehicle ends at the end
        // of the line.
        assertEquals(line().getPoints().get(2).getLatitudeE6(), history.getMarker().getItem(0).getPoint().getLatitudeE6()); // the vehicle on the line
        Thread first = ReflectionHelpers.getField(history, "mDrawHistoryThread");
        // Waits up to 2 s for the first playback thread to finish after its last point, so the
        // redraw below comes after the end.
        first.join(2000);

        history.redrawHistoryLine(track()); // after the last point: plays from the start on a new line
        // Right after the call no PolyLine is on the map: the old one is gone, and the new one
        // appears only once playback draws it.
        assertEquals(null, line());
        TestSupport.waitFor(() -> line() != null && line().getPoints().size() == 3);
        assertTrue(map.getOverlays().contains(history.getMarker()));

        // After stop(), destoryThread must still end the playback thread within the 2 s join.
        history.stop();
        Thread player = ReflectionHelpers.getField(history, "mDrawHistoryThread");
        history.destoryThread();
        player.join(2000);
        assertFalse(player.isAlive());
    }

    private PolyLine line() {
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof PolyLine) {
                return (PolyLine) overlay;
            }
        }
        return null;
    }

    /**
     * Latitudes step north by 0.001: 22.540, 22.541, 22.542 at one longitude; i / 1000.0 stays in
     * doubles, where i / 1000 would give 0 for all three.
     */
    private static List<SimpleLocationInfo> track() {
        List<SimpleLocationInfo> track = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            SimpleLocationInfo point = new SimpleLocationInfo();
            point.Latitude = 22.54 + i / 1000.0;
            point.Longitude = 114.06;
            track.add(point);
        }
        return track;
    }

    private static LocationInfo fix() {
        LocationInfo fix = new LocationInfo();
        fix.SN_IMEI_ID = "353000000000001";
        fix.GpsInfo = new GPSInfo();
        fix.GpsInfo.GPSValid = true;
        fix.GpsInfo.Latitude = 22.54;
        fix.GpsInfo.Longitude = 114.06;
        return fix;
    }
}
