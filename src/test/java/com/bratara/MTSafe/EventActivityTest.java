/*
 * Exercises the event list and the alarm detail screen against the server's seeded alarms. setUp
 * moves the default time zone so that it is about noon locally, keeping the seed's alarms from the
 * last two hours on one local day, and tearDown restores the saved zone. Lists load
 * asynchronously, so each check waits for the list to receive a different adapter object before
 * reading rows. Position 0 of every adapter is the pull header, so counts are one more than the
 * number of alarms. Reflection reaches into the map controller and the server's static store to
 * count markers and remove cell identifiers.
 */
package com.bratara.MTSafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bratara.MTSafe.adapter.EventListAdapter;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.datastructure.AlarmInfoSimple;
import com.bratara.MTSafe.widgets.XListView;
import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import stubserver.StubServer;

/** The day's event list opened from Main's events icon, and the alarm detail it and Main's alarm banner open. */
@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {

    /**
     * Captured when the test instance is created, before setUp replaces the default.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MainActivity main;

    /**
     * Worked offset: at 15:00 UTC, 12 − 15 = −3 formats as "GMT-03:00", making local time 12:00;
     * offsets run from +12 at 00:00 UTC to −11 at 23:00 UTC.
     */
    @Before
    public void setUp() throws Exception {
        // a zone where it is now about noon, so that all of the seed's alarms (the last two hours) fall on today
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        TestSupport.startServer();
        // Main is kept in a field because both tests click its icons and its alarm banner.
        main = Robolectric.buildActivity(MainActivity.class, TestSupport.loginAsDemo()).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
        // Restores the zone so that later tests do not inherit the shift.
        TimeZone.setDefault(zone);
    }

    @Test
    public void eventListForTheDay() {
        // The events icon records an intent that the next line builds into the event screen.
        main.findViewById(R.id.lv_function_ico4).performClick();
        EventActivity events = Robolectric.buildActivity(EventActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Car 1", ((TextView) events.findViewById(R.id.txt_devicename)).getText().toString());
        assertEquals("353000000000001", ((TextView) events.findViewById(R.id.txt_imei)).getText().toString());
        XListView list = (XListView) events.findViewById(R.id.lv_event);
        // Passing null as the old adapter accepts the first adapter set.
        ListAdapter today = waitForNewList(list, null);
        assertEquals(5, today.getCount() - 1); // alarms 501..505 under the pull header, newest first
        // Position 1 is the newest alarm, since position 0 is the pull header.
        assertEquals("Entered geofence|Entered ", rowText(list, 1));
        assertEquals("Entered GPS blind area|", rowText(list, 3)); // no GPS fix: the address comes after the cell lookup
        assertEquals("SOS alarm", rowText(list, 4).split("\\|")[0]);

        ViewGroup dates = (ViewGroup) events.findViewById(R.id.message_dateselector);
        dates.getChildAt(0).performClick(); // previous day
        ListAdapter yesterday = waitForNewList(list, today);
        // The previous day has no alarms, so only the header is left.
        assertEquals(1, yesterday.getCount());
        dates.getChildAt(1).performClick(); // date picker: back to today
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar now = Calendar.getInstance();
        // Calendar.getInstance uses the shifted zone, so this selects the same day the alarms fall
        // on.
        picker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListAdapter picked = waitForNewList(list, yesterday);
        // Six means five alarms plus the header, the same as the first load.
        assertEquals(6, picked.getCount());

        // The header content's parent is the view whose height changes when the header opens and
        // closes.
        View header = (View) list.findViewById(R.id.xlistview_header_content).getParent();
        assertEquals(0, header.getHeight()); // the pull header takes no room until pulled
        pullDown(list); // pull to refresh reloads after 2 s
        // Halfway through the 2 s delay the header is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(header.getHeight() > 0); // open while it refreshes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the second second, the reload has produced a new adapter with the same six
        // entries.
        assertEquals(6, waitForNewList(list, picked).getCount());
        assertEquals(0, header.getHeight());

        events.findViewById(R.id.btn_select_event_type).performClick();
        Dialog types = ShadowDialog.getLatestDialog();
        ViewGroup rows = (ViewGroup) types.findViewById(R.id.layout_container);
        // The type dialog has ten rows.
        assertEquals(10, rows.getChildCount());
        ((CheckBox) types.findViewById(R.id.cb_select_all)).setChecked(true);
        ((CheckBox) types.findViewById(R.id.cb_select_all)).setChecked(false);
        // Confirming with nothing ticked clears the list without sending a request.
        types.findViewById(R.id.command_btn_confirm).performClick();
        ListAdapter none = list.getAdapter();
        assertEquals(1, none.getCount()); // nothing ticked: only the pull header, no request
        // The empty choice is saved under event_type_1.
        assertEquals("", new SettingTools(events).getStringShared("event_type_1"));
        // Reopening shows the same dialog, so the earlier rows and types references still point at
        // it.
        events.findViewById(R.id.btn_select_event_type).performClick();
        ((CheckBox) ((ViewGroup) rows.getChildAt(0)).getChildAt(1)).setChecked(true); // SOS
        types.findViewById(R.id.command_btn_confirm).performClick();
        // Ticking only the first row, SOS, stores "1".
        assertEquals("1", new SettingTools(events).getStringShared("event_type_1"));
        ListAdapter sos = waitForNewList(list, none);
        // One SOS alarm plus the header.
        assertEquals(2, sos.getCount());

        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent detail = shadowOf(events).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Opened from the list, the detail gets the alarm passed along and is told not to load it.
        assertFalse(detail.getBooleanExtra("needLoad", false));
        // Code 1 is the SOS alarm picked from the filtered list.
        assertEquals(1, ((AlarmInfoSimple) detail.getSerializableExtra("alarmInfo")).Code);

        new SettingTools(events).setStringShared("choose_imei", "353000000000099"); // a tracker no longer in the account
        EventActivity stale = Robolectric.buildActivity(EventActivity.class, new Intent(main, EventActivity.class)).setup().get();
        // An unknown IMEI leaves the device name blank instead of failing.
        assertEquals("", ((TextView) stale.findViewById(R.id.txt_devicename)).getText().toString());
    }

    @Test
    public void alarmDetailFromTheListAndFromMainsBanner() {
        main.findViewById(R.id.lv_function_ico4).performClick();
        EventActivity events = Robolectric.buildActivity(EventActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        XListView list = (XListView) events.findViewById(R.id.lv_event);
        // The first load is awaited before any row is read.
        waitForNewList(list, null);
        // alarm 503 has no GPS fix: its cell (460|0|27BA|0F1E) is looked up, and the address is that of the cell's position
        String cellAddress = "Futian District, Shenzhen, Guangdong (3.7 km)";
        // Position 3 is alarm 503, the one without a GPS position.
        TextView rowAddress = list.getAdapter().getView(3, null, list).findViewById(R.id.tv_message_address);
        // The address arrives only after the cell lookup answers.
        TestSupport.waitFor(() -> addressShown(rowAddress));
        assertEquals(cellAddress, rowAddress.getText().toString());
        View recycled = list.getAdapter().getView(3, null, list); // its cell lookup answers from the cache
        list.getAdapter().getView(1, recycled, list); // but the row is bound to 505 (fence 1 entered) first
        AlarmInfoSimple cellFence = new AlarmInfoSimple(); // left a fence, no GPS fix, no fence index
        cellFence.Code = 113;
        cellFence.BaseID = "460|0|27BA|0F1E";
        // An adapter built directly over that single alarm gives a row with no list behind it.
        View left = new EventListAdapter(new String[8], List.of(cellFence), events).getView(0, null, list);
        // Idling runs the posted lookups, including the cached answer for 503.
        shadowOf(Looper.getMainLooper()).idle();
        // The reused row keeps 505's text instead of taking 503's late address, and the fence-less
        // alarm shows "Left " with no name.
        assertEquals("Entered |Left ", ((TextView) recycled.findViewById(R.id.tv_message_address)).getText() + "|"
                + ((TextView) left.findViewById(R.id.tv_message_address)).getText());
        // The map image is requested with a positive size even before the row is laid out.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) recycled.findViewById(R.id.iv_map_img))
                .matches(".*&size=[1-9][0-9]*x[1-9].*")); // the new row is not laid out yet
        // A null view is enough, because only the position picks the alarm to open.
        list.performItemClick(null, 3, 0);
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, shadowOf(events).getNextStartedActivity()).setup().get();
        // The detail also waits for the cell address, as the list row did.
        TestSupport.waitFor(() -> addressShown(detail.findViewById(R.id.tv_alarm_address)));
        // Returning false means the detail leaves the volume key to the system.
        assertFalse(detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))); // left to the system
        // Alarm 503 shows zero speed and the position derived from its cell.
        assertEquals("Car 1|Entered GPS blind area|0.0km/h|Location:22.537,114.022|" + cellAddress, text(detail, R.id.tv_devicename)
                + "|" + text(detail, R.id.tv_alarm_name) + "|" + text(detail, R.id.tv_alarm_speed) + "|"
                + text(detail, R.id.tv_alarm_latlng) + "|" + text(detail, R.id.tv_alarm_address));
        // Reflection reads the map's marker list; the first marker is the alarm's.
        List<Marker> cellMarkers = ReflectionHelpers.getField(ReflectionHelpers.getField(detail.getMapMonitorController(), "map"), "mMarkers");
        // The tolerance of 0.01 allows for the map's offset coordinates.
        assertEquals(22.537, cellMarkers.get(0).getPosition().latitude, 0.01); // in the map's offset coordinates
        assertEquals(114.022, cellMarkers.get(0).getPosition().longitude, 0.01);
        cellMarkers.get(0).showInfoWindow(); // a tap on the alarm's marker, which is no tracker's

        main.findViewById(R.id.txt_alarm).performClick(); // Main's banner for the newest alarm, 505 (fence 1 entered)
        Intent opened = shadowOf(main).getNextStartedActivity();
        // From the banner, the detail is told to load the alarm itself.
        assertTrue(opened.getBooleanExtra("needLoad", false));
        EventDetailActivity banner = Robolectric.buildActivity(EventDetailActivity.class, opened).setup().get();
        // The position label fills only after that load.
        TestSupport.waitFor(() -> text(banner, R.id.tv_alarm_latlng).length() > 0);
        assertEquals("Car 1|Entered Fence 1|20.0km/h|Location:22.5425,114.053", text(banner, R.id.tv_devicename) + "|"
                + text(banner, R.id.tv_alarm_name) + "|" + text(banner, R.id.tv_alarm_speed) + "|" + text(banner, R.id.tv_alarm_latlng));
        TestSupport.waitFor(() -> text(banner, R.id.tv_alarm_address).startsWith("Futian District"));
        List<?> markers = ReflectionHelpers.getField(ReflectionHelpers.getField(banner.getMapMonitorController(), "map"), "mMarkers");
        // Only one marker is on the banner's map.
        assertEquals(1, markers.size());

        // alarm 503 reloaded when neither it nor its tracker has a cell any more: nothing to show, the progress dialog closes
        Object store = ReflectionHelpers.getStaticField(StubServer.class, "store");
        // Index 2 of the alarms is 503, per the comment above; its cell identifier is removed.
        ReflectionHelpers.setField(((List<?>) ReflectionHelpers.getField(store, "alarms")).get(2), "baseId", null);
        // The first tracker also loses its cell, so no fallback cell is left.
        ReflectionHelpers.setField(((List<?>) ReflectionHelpers.getField(store, "trackers")).get(0), "baseId", null);
        // A forced reload of alarm 503 taken from the list's adapter.
        EventDetailActivity reloaded = Robolectric.buildActivity(EventDetailActivity.class, new Intent(events, EventDetailActivity.class)
                .putExtra("needLoad", true).putExtra("alarmInfo", (AlarmInfoSimple) list.getAdapter().getItem(3))).setup().get();
        // The private progress dialog is read to check that it closes with nothing to show.
        Dialog progress = ReflectionHelpers.getField(reloaded, "defineProgressDialog");
        // Also requires that no later dialog has replaced it as the latest.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() == progress && !progress.isShowing());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** True once the view shows an address: not empty, not R.string.loading, not the loader's "......" placeholder. */
    private static boolean addressShown(TextView view) {
        String shown = view.getText().toString();
        // Each of the three values means the address is still pending.
        return !shown.isEmpty() && !shown.equals("......") && !shown.equals(view.getContext().getString(R.string.loading));
    }

    /**
     * Compares adapters by identity, so only a newly set adapter ends the wait.
     */
    private static ListAdapter waitForNewList(XListView list, ListAdapter old) {
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter() != old);
        return list.getAdapter();
    }

    private static String rowText(XListView list, int position) {
        // Builds a new row on each call, so no recycled view can affect the text.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tv_message_event_name)).getText() + "|"
                + ((TextView) row.findViewById(R.id.tv_message_address)).getText();
    }

    private static void pullDown(XListView list) {
        // Starts the gesture at y = 10.
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Drags down 590 pixels to y = 600, far enough to open the refresh header.
        list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 600, 0));
        // Releasing at the same point triggers the refresh.
        list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 600, 0));
    }
}
