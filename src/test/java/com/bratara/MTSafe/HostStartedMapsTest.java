/*
 * Checks two map screens that the test launches directly after a demo login, reading the Google
 * map's private marker and polyline lists through ReflectionHelpers. setUp starts the server, sets
 * FormatTools.resourceContext and then builds MainActivity from TestSupport.loginAsDemo(), so
 * later getDeviceByImei lookups find the demo trackers. tearDown stops the server after every
 * test. The realtime test feeds positions two ways: a SEND_LASTINFO broadcast, and a
 * DeviceInfoService run after StubServer has been given a new fix.
 */
package com.bratara.MTSafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.bratara.MTSafe.common.FormatTools;
import com.bratara.MTSafe.datastructure.LocationInfo;
import com.bratara.MTSafe.map.Google.MLGGMapMonitorController;
import com.bratara.MTSafe.service.DeviceInfoService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;

import stubserver.StubServer;

/** The map screens that only the host starts (nothing in the app opens them), after a login. */
@RunWith(RobolectricTestRunner.class)
public class HostStartedMapsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // Assigned before any activity is built, so everything MainActivity formats during setup
        // already has this context.
        FormatTools.resourceContext = RuntimeEnvironment.getApplication(); // as SplashActivity does at launch
        Robolectric.buildActivity(MainActivity.class, TestSupport.loginAsDemo()).setup();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void realtimeTrackAddsEachNewPositionOfItsTracker() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RealtimeTrackActivity.class)
                .putExtra("imei", "353000000000001");
        // This instance is only created and started, never resumed, so its map has not loaded when
        // the broadcast reaches it.
        RealtimeTrackActivity early = Robolectric.buildActivity(RealtimeTrackActivity.class, intent).create().start().get();
        HashMap<String, LocationInfo> last = new HashMap<>();
        // The extra is a HashMap keyed by IMEI, holding the tracker's LastInfo as the login loaded
        // it.
        last.put("353000000000001", SafeApplication.getInstance().getDeviceByImei("353000000000001").LastInfo);
        early.sendBroadcast(new Intent("com.bratara.MTSafe.action.SEND_LASTINFO").putExtra("LastInfoList", last));
        shadowOf(Looper.getMainLooper()).idle(); // before its map has loaded: not drawn (the loaded map draws the last one)
        // A second, fully set-up instance with the same intent; its loaded map draws the last
        // known position, so exactly one marker is expected.
        RealtimeTrackActivity live = Robolectric.buildActivity(RealtimeTrackActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = ((SupportMapFragment) live.getSupportFragmentManager().findFragmentById(R.id.map_container)).getMap();
        // The list reference is kept, so the later wait sees markers that are added to this same
        // list after this line.
        List<?> markers = ReflectionHelpers.getField(map, "mMarkers");
        assertEquals(1, markers.size()); // the last known position

        StubServer.addFix("353000000000001", 22.545, 114.062);
        // Running the service by hand takes the place of the scheduled poll that would fetch the
        // fix StubServer now holds.
        Robolectric.buildService(DeviceInfoService.class).create().startCommand(0, 1); // the next poll
        TestSupport.waitFor(() -> markers.size() == 2);
        List<Polyline> lines = ReflectionHelpers.getField(map, "mPolylines");
        // The track's first polyline joins the old and the new position, hence two points.
        assertEquals(2, lines.get(0).getPoints().size());
        ((Marker) markers.get(1)).showInfoWindow(); // a tap on the new point: its speed and time
        // The info window's view is the first child of the first child of the map fragment's view;
        // clicking it must start no activity.
        ViewGroup canvas = (ViewGroup) ((ViewGroup) live.getSupportFragmentManager().findFragmentById(R.id.map_container).getView()).getChildAt(0);
        canvas.getChildAt(0).performClick();
        assertNull(shadowOf(live).getNextStartedActivity()); // a tap on that window opens nothing
    }

    @Test
    public void showOnMapPutsUpTheMonitorMap() {
        ShowOnMapActivity show = Robolectric.buildActivity(ShowOnMapActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(show.getMapMonitorController() instanceof MLGGMapMonitorController);
        // isValid() must hold once the main looper has run the map's pending setup.
        assertTrue(show.getMapMonitorController().isValid());
        SupportMapFragment map = (SupportMapFragment) show.getSupportFragmentManager().findFragmentById(R.id.map_container);
        assertTrue(map.getView().isShown() && map.getView().getWidth() > 0);
        // false means the activity did not consume the volume key.
        assertFalse(show.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))); // left to the system

        Intent changeMap = new Intent(SystemSettingActivity.ACTION_CHANGE_MAP); // a map screen that closes stops listening
        // Receivers for ACTION_CHANGE_MAP are counted before a second instance runs its full
        // lifecycle; an equal count afterwards means it left none registered.
        int listening = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(changeMap).size();
        Robolectric.buildActivity(ShowOnMapActivity.class).setup().pause().resume().destroy();
        assertEquals(listening, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(changeMap).size());
    }
}
