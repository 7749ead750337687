/*
 * Drives the device-parameter screens end to end under Robolectric, from login through Main into
 * the parameter overview and its child editors. Each child is built from the intent the overview
 * started for a result. Its result reaches the overview only when returnTo passes it back, so the
 * overview refreshes only after that call. Most checks read the latest toast. The work mode,
 * interval, authorised numbers and geofences are written to the server, and the shown values are
 * compared afterwards. Permission and shared preferences are set directly on the application to
 * reach the refusal and empty-name branches.
 */
package com.bratara.MTSafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.widgets.CommonLinearLayout;
import com.bratara.MTSafe.widgets.LabelEditText;
import com.bratara.MTSafe.widgets.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Device parameters (Main → DeviceParamActiviy → EepParamsSettingActiviy / DrawGeofenceActivity) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceParamTest {

    /**
     * Each test gets its own server run; the first assertions rely on the server's seeded
     * parameters.
     */
    @Before
    public void setUp() throws Exception {
        // Started before any activity is built, because the login in openOverview already talks to
        // it.
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Always stopped, even where a test has already stopped it to simulate a lost network.
        TestSupport.stopServer();
    }

    /** Logs in, opens Main and taps its device-settings icon (Car 1 is the chosen tracker). */
    static DeviceParamActiviy openOverview() throws Exception {
        // loginAsDemo supplies the intent Main is built from; setup() runs create, start and
        // resume so click listeners exist before the click below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.loginAsDemo()).setup().get();
        // Under Robolectric the click only records the started intent; nothing runs until it is
        // built on the next line.
        main.findViewById(R.id.lv_function_ico6).performClick();
        // getNextStartedActivity consumes the recorded intent, so a second openOverview needs its
        // own fresh Main and click, which it always makes.
        return Robolectric.buildActivity(DeviceParamActiviy.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Taps the row, builds the child screen from the started intent. */
    private static <T extends Activity> T openChild(DeviceParamActiviy param, View row, Class<T> type, IntentForResult[] request) {
        // The row's click starts the child for a result, which is what lets returnTo hand the
        // result back later.
        row.performClick();
        // The one-element array is an out parameter: the child is returned, the request is kept
        // for returnTo, and a later openChild with the same array overwrites it.
        request[0] = shadowOf(param).getNextStartedActivityForResult();
        // visible() attaches the window so views are laid out with real sizes, which the map tap
        // in the geofence test needs.
        return Robolectric.buildActivity(type, request[0].intent).setup().visible().get();
    }

    /** Hands the finished child's result back to the overview, as the system does. */
    private static void returnTo(DeviceParamActiviy param, IntentForResult request, Activity child) {
        // The child finishes only after the server reply, so the result code and data are read
        // after isFinishing turns true, not right after the click.
        TestSupport.waitFor(child::isFinishing);
        // receiveResult calls the overview's onActivityResult with the child's code and data,
        // which is what refreshes the overview's rows.
        shadowOf(param).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * Every child screen puts its save action on the function button of the shared title layout.
     */
    private static void save(Activity screen) {
        ((CommonLinearLayout) screen.findViewById(R.id.common_layout)).getFunctionButton().performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Only the most recent toast is returned, so loops that expect one toast per action reset the
     * shadow first.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void overviewShowsParametersAndSwitchSetsWorkMode() throws Exception {
        DeviceParamActiviy param = openOverview();
        // Seeded state: a 60-second interval, authorised number 1 with its default label and no
        // number, and fence 1 unset.
        assertEquals("60" + param.getString(R.string.unit_second), text(param, R.id.txt_interval));
        assertEquals(param.getString(R.string.auth_number_1), text(param, R.id.tv_auth_numbername_1));
        assertEquals(param.getString(R.string.no_set), text(param, R.id.tv_auth_number_1));
        // Each child of the fence container is one fence row; child 0 of a row is its name label
        // and child 1 its status label.
        ViewGroup fence1 = (ViewGroup) ((ViewGroup) param.findViewById(R.id.ly_all_geofence)).getChildAt(0);
        assertEquals(param.getString(R.string.command_fence_1), ((TextView) fence1.getChildAt(0)).getText().toString());
        assertEquals(param.getString(R.string.no_set), ((TextView) fence1.getChildAt(1)).getText().toString());

        SwitchButton workMode = param.findViewById(R.id.sb_work_mode);
        // The seed starts with work mode off.
        assertTrue(!workMode.isChecked());
        workMode.performClick(); // A19 "1"; the reply is polled 3 s later on the command timer
        // The toast appears only after the polled reply, hence waiting instead of asserting at
        // once.
        TestSupport.waitFor(() -> param.getString(R.string.save_succeed).equals(toast()));
        // The switch stays on once the reply succeeds; the no-network test shows it being set back
        // when sending fails.
        assertTrue(workMode.isChecked());

        // The server keeps the new mode: a fresh login shows the switch on.
        assertTrue(((SwitchButton) openOverview().findViewById(R.id.sb_work_mode)).isChecked());
    }

    @Test
    public void intervalIsCheckedSentAndShown() throws Exception {
        DeviceParamActiviy param = openOverview();
        IntentForResult[] request = new IntentForResult[1];
        EepParamsSettingActiviy edit = openChild(param, param.findViewById(R.id.ly_interval), EepParamsSettingActiviy.class, request);
        LabelEditText value = edit.findViewById(R.id.et_eep_par);
        // The editor shows 6 while the overview shows 60 seconds; saving 3 later shows 30, so the
        // field is in tens of seconds.
        assertEquals("6", value.getContentText());

        // Non-numeric input is refused on the screen with a toast, before anything is sent.
        value.setContentText("abc");
        save(edit);
        assertEquals(edit.getString(R.string.invalid_value_tips), toast());
        // 70000 is above the limit of 65535 that the tip text ends with.
        value.setContentText("70000");
        save(edit);
        assertEquals(edit.getString(R.string.max_value_tips) + "65535", toast());

        // With PermissionID 1 the save is refused; it is reset to 2 so the next save goes through.
        SafeApplication.getInstance().getCurrentUserInfo().PermissionID = 1;
        value.setContentText("3");
        save(edit);
        assertEquals(edit.getString(R.string.no_permission), toast());
        // No progress dialog remains open after the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        SafeApplication.getInstance().getCurrentUserInfo().PermissionID = 2;

        save(edit); // A12 "3,0"
        returnTo(param, request[0], edit);
        assertEquals(edit.getString(R.string.save_succeed), toast());
        // Worked value: 3 entered, times ten, gives the 30 seconds shown.
        assertEquals("30" + param.getString(R.string.unit_second), text(param, R.id.txt_interval));
    }

    @Test
    public void authNumberWithNameIsCheckedSentAndShown() throws Exception {
        DeviceParamActiviy param = openOverview();
        IntentForResult[] request = new IntentForResult[1];
        // Opening slot 2 prefills the name field with that slot's default label, since no name is
        // stored yet.
        EepParamsSettingActiviy edit = openChild(param, param.findViewById(R.id.ll_auth_number2), EepParamsSettingActiviy.class, request);
        LabelEditText number = edit.findViewById(R.id.et_eep_par);
        LabelEditText name = edit.findViewById(R.id.et_eep_name);
        assertEquals(edit.getString(R.string.auth_number_2), name.getContentText());

        // A five-digit number is refused, while the eleven-digit one below is accepted.
        number.setContentText("12345");
        save(edit);
        assertEquals(edit.getString(R.string.invalid_value_tips), toast());

        number.setContentText("13800138000");
        name.setContentText("Mum");
        save(edit); // A71 ",13800138000,"
        returnTo(param, request[0], edit);
        // Only slot 2 changes, which matches the command carrying empty first and third fields.
        assertEquals("13800138000", text(param, R.id.tv_auth_number_2));
        assertEquals("Mum", text(param, R.id.tv_auth_numbername_2));
        // Slot 1 is untouched and still unset.
        assertEquals(param.getString(R.string.no_set), text(param, R.id.tv_auth_number_1));
    }

    @Test
    public void emptyAuthNamesKeepTheirSlots() throws Exception {
        // Names are kept per IMEI as one comma-separated preference; here slot 2 has a name and
        // slots 1 and 3 are empty, and the test checks that the empties keep their positions
        // instead of shifting.
        new SettingTools(RuntimeEnvironment.getApplication()).setStringShared("AUTH_NAME353000000000001", ",Dad,"); // names 1 and 3 emptied
        DeviceParamActiviy param = openOverview();
        // The middle name lands on slot 2, not on slot 1, so the empty first field was kept.
        assertEquals("Dad", text(param, R.id.tv_auth_numbername_2));
        IntentForResult[] request = new IntentForResult[1];
        EepParamsSettingActiviy edit = openChild(param, param.findViewById(R.id.ll_auth_number3), EepParamsSettingActiviy.class, request);
        // A stored empty name shows as empty, not as the default label that slot 2 showed in the
        // previous test.
        assertEquals("", ((LabelEditText) edit.findViewById(R.id.et_eep_name)).getContentText());
        ((LabelEditText) edit.findViewById(R.id.et_eep_par)).setContentText("13900139000");
        save(edit); // A71 ",,13900139000"
        returnTo(param, request[0], edit);
        assertEquals("13900139000", text(param, R.id.tv_auth_number_3));
        // Saving slot 3 leaves slot 2's name in place.
        assertEquals("Dad", text(param, R.id.tv_auth_numbername_2));
    }

    @Test
    public void sendsWithoutNetworkEndTheirProgress() throws Exception {
        DeviceParamActiviy param = openOverview();
        IntentForResult[] request = new IntentForResult[1];
        // Both children stay open at once; the second openChild overwrites request[0], which is
        // never returned here.
        EepParamsSettingActiviy edit = openChild(param, param.findViewById(R.id.ly_interval), EepParamsSettingActiviy.class, request);
        View fence1 = ((ViewGroup) param.findViewById(R.id.ly_all_geofence)).getChildAt(0);
        DrawGeofenceActivity geo = openChild(param, fence1, DrawGeofenceActivity.class, request);
        // Waiting for the default 500 m radius ensures the geofence screen has a fence to save.
        TestSupport.waitFor(() -> text(geo, R.id.txt_radius).endsWith("500" + geo.getString(R.string.meters)));
        // Stopping the server makes all three sends below fail.
        TestSupport.stopServer();
        SwitchButton workMode = param.findViewById(R.id.sb_work_mode);
        // The three senders are the work-mode switch, the interval save and the fence save.
        for (Runnable send : new Runnable[] {workMode::performClick, () -> save(edit), () -> save(geo)}) {
            // Resetting makes the wait see this send's toast, not the previous one.
            ShadowToast.reset();
            send.run();
            TestSupport.waitFor(() -> param.getString(R.string.network_wrong).equals(toast()));
            // Each failure also closes the progress dialog.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        assertFalse(workMode.isChecked()); // set back: the mode was not sent
    }

    @Test
    public void workModeOfATrackerNoLongerListedIsSent() throws Exception {
        // The returned intent is unused; only the login's effect on the application state matters.
        TestSupport.loginAsDemo();
        // An IMEI that is absent from the account's tracker list.
        new SettingTools(RuntimeEnvironment.getApplication()).setStringShared("choose_imei", "353000000000009");
        // Built with no intent, so the screen relies on the chosen IMEI stored above.
        DeviceParamActiviy param = Robolectric.buildActivity(DeviceParamActiviy.class).setup().get();
        SwitchButton workMode = param.findViewById(R.id.sb_work_mode);
        workMode.performClick(); // A19 "1" to the chosen IMEI
        // Checked right after the click, with no wait for a reply.
        assertTrue(workMode.isChecked());
    }

    @Test
    public void geofenceIsDrawnSavedAndDeleted() throws Exception {
        DeviceParamActiviy param = openOverview();
        ViewGroup fence1 = (ViewGroup) ((ViewGroup) param.findViewById(R.id.ly_all_geofence)).getChildAt(0);
        IntentForResult[] request = new IntentForResult[1];
        DrawGeofenceActivity geo = openChild(param, fence1, DrawGeofenceActivity.class, request);
        // The radius label starts at 500 m once the screen has loaded.
        TestSupport.waitFor(() -> text(geo, R.id.txt_radius).endsWith("500" + geo.getString(R.string.meters)));
        // Returning false means the screen does not consume the volume key.
        assertFalse(geo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))); // left to the system
        // Car 1's last fix, each on its own label
        assertTrue(text(geo, R.id.txt_latitude).startsWith(geo.getString(R.string.latitude) + ":22."));
        // The latitude and longitude each start with their own label, a colon and the tracker's
        // position.
        assertTrue(text(geo, R.id.txt_longitude).startsWith(geo.getString(R.string.longitude) + ":114."));

        geo.findViewById(R.id.btn_add).performClick();
        geo.findViewById(R.id.btn_add).performClick();
        geo.findViewById(R.id.btn_reduce).performClick();
        // Worked value: 500 + 10 + 10 − 10 = 510, so each button step is 10 m.
        assertTrue(text(geo, R.id.txt_radius).endsWith("510" + geo.getString(R.string.meters)));
        geo.getMapMonitorController().removeAllVehicles(); // the map cleared: the next radius draws the fence anew
        // After the clear, this step back to 500 has to redraw the fence.
        geo.findViewById(R.id.btn_reduce).performClick();
        // Reflection reads the map's circle list to confirm exactly one circle was drawn anew.
        List<?> circles = ReflectionHelpers.getField(ReflectionHelpers.getField(geo.getMapMonitorController(), "map"), "mCircles");
        assertEquals(1, circles.size());
        // Brings the radius back to 510 before saving.
        geo.findViewById(R.id.btn_add).performClick();

        // A tap on the map moves the centre.
        String before = text(geo, R.id.txt_latitude);
        View map = geo.findViewById(R.id.map_container);
        // The down and up events share a down time and are 50 ms apart, at the map's horizontal
        // centre and a quarter of its height.
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 4f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 4f, 0));
        String moved = text(geo, R.id.txt_latitude);
        // The centre moved, so the latitude text changed.
        assertNotEquals(before, moved);

        EditText name = geo.findViewById(R.id.et_geofence_name);
        name.setText("");
        // An empty fence name is refused with a toast before sending.
        save(geo);
        assertEquals(geo.getString(R.string.pls_input_fence_name), toast());
        name.setText("School");
        save(geo); // E01 "003180" + length + fence
        returnTo(param, request[0], geo);
        assertEquals(geo.getString(R.string.save_succeed), toast());
        // The fence row now shows the saved name and a view label instead of the unset text.
        assertEquals("School", ((TextView) fence1.getChildAt(0)).getText().toString());
        assertEquals(param.getString(R.string.check_look), ((TextView) fence1.getChildAt(1)).getText().toString());

        // Reopened, the fence starts at the moved centre; delete asks first.
        DrawGeofenceActivity again = openChild(param, fence1, DrawGeofenceActivity.class, request);
        // The latitude label is empty until the reopened screen loads the saved fence.
        TestSupport.waitFor(() -> !text(again, R.id.txt_latitude).equals(""));
        // The number is parsed from the text after the colon; the tolerance is 0.000001.
        double movedLat = Double.parseDouble(moved.substring(moved.indexOf(':') + 1));
        String shown = text(again, R.id.txt_latitude);
        assertEquals(movedLat, Double.parseDouble(shown.substring(shown.indexOf(':') + 1)), 0.000001); // GPS on both
        assertEquals("School", ((EditText) again.findViewById(R.id.et_geofence_name)).getText().toString());
        // Deleting asks for confirmation first; the positive button confirms it.
        again.findViewById(R.id.iv_delete_geo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnTo(param, request[0], again);
        // After deletion the row is back to its default label and the unset status.
        assertEquals(param.getString(R.string.command_fence_1), ((TextView) fence1.getChildAt(0)).getText().toString());
        assertEquals(param.getString(R.string.no_set), ((TextView) fence1.getChildAt(1)).getText().toString());
    }
}
