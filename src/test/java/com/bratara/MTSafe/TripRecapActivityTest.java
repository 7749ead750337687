/*
 * Tests trip playback on TripRecapActivity after logging in as the demo account and tapping the
 * home screen's trip icon. Progress is measured by counting text changes on the time label, and
 * virtual time is moved with the main looper so timer steps can be counted exactly; server replies
 * still arrive on worker threads, so loads are awaited with TestSupport.waitFor. The first test
 * covers the Google map: loading, pause and resume, speed changes, replay, reloading while
 * playing, the time panel, an empty day and Back. The second repeats loading and reloading on the
 * Baidu map with map_type set to 2.
 */
package com.bratara.MTSafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.map.Baidu.DataStructure.PolyLine;
import com.bratara.MTSafe.widgets.CommonLinearLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** Trip playback from the home screen's trip icon, on the default (Google) map. */
@RunWith(RobolectricTestRunner.class)
public class TripRecapActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void playsTodaysRouteThenCentresOnThePhoneForAnEmptyDay() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.loginAsDemo()).setup().get();
        main.findViewById(R.id.lv_function_ico3).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TripRecapActivity.class.getName(), intent.getComponent().getClassName());
        // Stops short of the visible step that setup() adds, which is what leaves its map
        // unloaded.
        TripRecapActivity early = Robolectric.buildActivity(TripRecapActivity.class, intent).create().start().resume().get();
        early.findViewById(R.id.btn_confirm).performClick(); // before its map has loaded: nothing to load yet
        // A second instance from the same intent is the one the rest of the test drives.
        TripRecapActivity trip = Robolectric.buildActivity(TripRecapActivity.class, intent).setup().get();
        ImageView play = (ImageView) trip.findViewById(R.id.trip_recap_iv_play);
        // The counter is attached before the first load so that the first step is counted too.
        int[] steps = countSteps(trip);
        idle(1000); // the first load starts 1 s after the map has loaded
        // The play button turns enabled once the track has loaded; the empty-day check later
        // expects it disabled.
        TestSupport.waitFor(play::isEnabled);
        GoogleMap map = ((SupportMapFragment) trip.getSupportFragmentManager().findFragmentById(R.id.map_container)).getMap();
        // Reads the map object's private polyline list; the same list object is checked later to
        // see the track cleared.
        List<Polyline> lines = ReflectionHelpers.getField(map, "mPolylines");
        assertEquals(8, lines.get(0).getPoints().size()); // Car 1's eight fixes of today

        idle(500);
        // After 500 ms at the starting speed exactly one point has been shown.
        assertEquals(1, steps[0]);
        play.performClick(); // pause
        assertEquals(R.drawable.trip_recap_playbutton, shadowOf(play.getDrawable()).getCreatedFromResId());
        idle(1000);
        // Paused: another 1000 ms add no step.
        assertEquals(1, steps[0]);
        play.performClick(); // resume at the slowest speed: one more point in 2 s
        assertEquals(R.drawable.trip_recap_pasue, shadowOf(play.getDrawable()).getCreatedFromResId());
        trip.findViewById(R.id.trip_recap_iv_speed_down).performClick();
        trip.findViewById(R.id.trip_recap_iv_speed_down).performClick();
        idle(2000);
        // Two speed-down clicks from the starting speed reach the slowest one, so the 2000 ms wait
        // yields exactly one step, from 1 to 2.
        assertEquals(2, steps[0]);
        // Four speed-up clicks go from the slowest speed to the fastest, where the remaining six
        // of the eight points fit in 1500 ms.
        for (int i = 0; i < 4; i++) {
            trip.findViewById(R.id.trip_recap_iv_speed_up).performClick();
        }
        idle(1500); // the fastest speed reaches the end
        assertEquals(8, steps[0]);
        // Reaching the last point returns the button to its play image.
        assertEquals(R.drawable.trip_recap_playbutton, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick(); // plays the route again
        idle(300);
        // The replay starts from the first point again, so the counter keeps rising past 8.
        assertTrue(steps[0] > 8);
        // At the fastest speed one step takes 100 ms.
        reloadWhilePlaying(trip, steps, 100);

        CommonLinearLayout title = (CommonLinearLayout) trip.findViewById(R.id.common_layout);
        View panel = trip.findViewById(R.id.layout_time_panel);
        title.getFunctionButton().performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        back(trip); // Back closes the panel only
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(trip.isFinishing());

        title.getFunctionButton().performClick();
        // Both date pickers are set to yesterday and the end time to 23:59, a whole previous day
        // that the test expects to hold no points.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        for (int id : new int[]{R.id.date_selector_from, R.id.date_selector_to}) {
            trip.findViewById(id).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
            confirm(picker);
        }
        trip.findViewById(R.id.time_selector_to).performClick();
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(23, 59);
        confirm(clock);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.6);
        here.setLongitude(114.1);
        // A last known GPS location gives the screen a place to centre on when the range is empty;
        // the camera target is compared with it below.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        trip.findViewById(R.id.btn_confirm).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // Waits until the drawn track has been cleared and the progress dialog has closed, both of
        // which follow the empty reply.
        TestSupport.waitFor(() -> lines.isEmpty() && !((AlertDialog) ReflectionHelpers.getField(trip, "m_progressDialog")).isShowing());
        idle(100);
        assertFalse(play.isEnabled());
        Object recap = trip.getMapHistoryRecapController();
        // The recap controller's handler no longer holds its step runnable, so no further step is
        // scheduled.
        assertFalse(((Handler) ReflectionHelpers.getField(recap, "handler")).hasCallbacks(ReflectionHelpers.getField(recap, "runnable"))); // stopped
        LatLng centre = ReflectionHelpers.getField(map, "mTarget");
        assertEquals(22.6, centre.latitude, 0.01);
        assertEquals(114.1, centre.longitude, 0.01);

        // dispatchKeyEvent returning false means the activity did not consume the volume key.
        assertFalse(trip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))); // left to the system
        // With the panel already closed, Back now finishes the activity.
        back(trip);
        assertTrue(trip.isFinishing());
    }

    @Test
    public void rangeLoadedWhilePlayingOnTheBaiduMapStepsAtTheSetSpeed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.loginAsDemo()).setup().get();
        // map_type 2 makes the screen host a Baidu SupportMapFragment, which the end of the test
        // reads.
        new SettingTools(main).setIntShared("map_type", 2);
        main.findViewById(R.id.lv_function_ico3).performClick();
        TripRecapActivity trip = Robolectric.buildActivity(TripRecapActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        int[] steps = countSteps(trip);
        idle(1000);
        TestSupport.waitFor(trip.findViewById(R.id.trip_recap_iv_play)::isEnabled);
        idle(500);
        assertEquals(1, steps[0]);
        // At the starting speed one step takes 500 ms.
        reloadWhilePlaying(trip, steps, 500);

        trip.getMapHistoryRecapController().stop(); // then play: from the start, on the track drawn again
        trip.getMapHistoryRecapController().play();
        int before = steps[0];
        idle(500);
        // One step in 500 ms after the restart.
        assertEquals(before + 1, steps[0]);
        com.baidu.mapapi.map.MapView map = ((com.baidu.mapapi.map.SupportMapFragment) trip.getSupportFragmentManager()
                .findFragmentById(R.id.map_container)).getMapView();
        // The overlay list is searched for an eight-point PolyLine, the whole day's track drawn
        // again.
        assertTrue(map.getOverlays().stream().anyMatch(o -> o instanceof PolyLine && ((PolyLine) o).getPoints().size() == 8));
    }

    /** Counts the playback's steps: each one shows its point's time. */
    private static int[] countSteps(TripRecapActivity trip) {
        // A one-element array lets the anonymous listener increment a count the test reads.
        int[] steps = new int[1];
        ((TextView) trip.findViewById(R.id.trip_tv_time)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // Counts every change to the label, whatever its new text.
                steps[0]++;
            }
        });
        return steps;
    }

    /**
     * Today's range picked again during playback replaces it: one step an interval, so 3 or 4 in four intervals (a step
     * that lays out the screen waits a frame, about 16 ms, on Robolectric's clock).
     */
    private static void reloadWhilePlaying(TripRecapActivity trip, int[] steps, long interval) {
        ((CommonLinearLayout) trip.findViewById(R.id.common_layout)).getFunctionButton().performClick();
        // Confirms with the panel's current range, still today's, which starts a new load while
        // the old playback is running.
        trip.findViewById(R.id.btn_confirm).performClick();
        TestSupport.waitFor(trip.findViewById(R.id.trip_recap_iv_play)::isEnabled);
        // Counting starts once the reload has finished and the play button is enabled again.
        int before = steps[0];
        idle(4 * interval);
        // With interval 100 the window is 400 ms; frame waits of about 16 ms can push the fourth
        // step just past it, which is why 3 is accepted too.
        assertTrue("steps: " + (steps[0] - before), steps[0] - before == 3 || steps[0] - before == 4);
    }

    private static void idle(long ms) {
        // idleFor advances the looper's virtual clock and runs every task due within it; nothing
        // waits in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void back(TripRecapActivity trip) {
        // Sends only an ACTION_DOWN Back; the assertions show the screen reacts to the down event
        // alone.
        trip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work the click posted to the main looper run before the next step.
        idle(10);
    }
}
