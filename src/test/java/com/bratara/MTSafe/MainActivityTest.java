/*
 * Exercises the home screen after a login through TestSupport, as the demo account or the
 * tracker-less newbie account. Each test clears the static SafeApplication instance and starts the
 * server, builds MainActivity from the login intent, drives it with clicks, touches, key events
 * and broadcasts, and then checks texts, toasts, dialogs, started intents, the clipboard, sent SMS
 * and AlarmManager alarms. Server replies are asynchronous, so tests wait with TestSupport.waitFor
 * on a visible result; openMain waits for Car 1's address, so a test begins on a fully loaded
 * screen. polled() lists the actions of the services scheduled through AlarmManager, which is how
 * the starting and stopping of polling is checked.
 */
package com.bratara.MTSafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.bratara.MTSafe.api.RemoteInfo;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.common.UploadUtil;
import com.bratara.MTSafe.datastructure.EnumServiceType;
import com.bratara.MTSafe.datastructure.AlarmInfoSimple;
import com.bratara.MTSafe.service.DeviceInfoService;
import com.bratara.MTSafe.service.OnlineStateService;
import com.bratara.MTSafe.widgets.LabelEditText;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;

/** The home screen, opened by logging in on the stand-in server (demo: Car 1 online, Car 2 offline, Bike cell fix). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The address text shown for Car 1 once its position is resolved; openMain waits for it, and
     * the locate tests expect it as a toast.
     */
    private static final String CAR1_ADDRESS = "Futian District, Shenzhen, Guangdong";

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(SafeApplication.class, "instance", null); // no activities of an earlier test
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /**
     * Reads a TextView's text under the given parent; this is also used on map and popup views.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Searches from the decor view, so views anywhere in the activity's window are found.
     */
    private static String text(MainActivity main, int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    /** Main as the login starts it, once the selected tracker's address has arrived. */
    private static MainActivity openMain(Intent fromLogin) {
        // setup() runs create, start and resume before the address wait begins.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, fromLogin).setup().get();
        TestSupport.waitFor(() -> text(main, R.id.txt_address).equals(CAR1_ADDRESS));
        return main;
    }

    /** The shown dialog that holds the view. */
    private static Dialog dialogWith(int id) {
        // Only dialogs still showing count, so a null result shows that the dialog has closed.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(id) != null)
                .findFirst().orElse(null);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void confirm() {
        // Presses the latest alert dialog's positive button, then idles so the work it posts has
        // run before the test checks anything.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The actions of the services that AlarmManager is set to start. */
    private static List<String> polled() {
        // Empty when no alarm is scheduled; each entry is the action of the intent saved in an
        // alarm's PendingIntent.
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(am).getScheduledAlarms().stream()
                .map(a -> shadowOf(a.operation).getSavedIntent().getAction()).collect(Collectors.toList());
    }

    @Test
    public void firstUseGuideTakesTwoTapsThenWiresHome() throws Exception {
        Intent fromLogin = TestSupport.loginAsDemo();
        // Set after the login but before MainActivity is built, so the guide is shown when it
        // starts.
        new SettingTools(RuntimeEnvironment.getApplication()).setBooleanShared("first_use", true); // as Splash sets it
        MainActivity main = Robolectric.buildActivity(MainActivity.class, fromLogin).setup().get();
        View guide = main.findViewById(R.id.img_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // The name is still blank: the home data loads only after the first tap on the guide.
        assertEquals("", text(main, R.id.txt_name));
        click(main, R.id.lv_function_ico3);
        // The function icon is inert while the first guide page is up.
        assertNull(shadowOf(main).getNextStartedActivity());
        // The first tap keeps the guide visible and loads home, so Car 1's name now shows and the
        // icons work.
        guide.performClick();
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals("Car 1", text(main, R.id.txt_name));
        click(main, R.id.lv_function_ico3);
        assertEquals(TripRecapActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The second tap hides the guide and clears first_use, so it will not show again.
        guide.performClick();
        assertEquals(View.GONE, guide.getVisibility());
        assertEquals(false, new SettingTools(main).getBooleanShared("first_use"));
    }

    @Test
    public void firstUseWithoutTrackerLoadsHomeOnceAndTrackerIconsDoNothing() throws Exception {
        // newbie has no tracker, which is what makes home open the add-device dialog.
        Intent fromLogin = TestSupport.login("newbie", "123456");
        new SettingTools(RuntimeEnvironment.getApplication()).setBooleanShared("first_use", true);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, fromLogin).setup();
        MainActivity main = home.get();
        click(main, R.id.img_guide); // home loads: no tracker, so the add-device dialog
        dialogWith(R.id.le_imei).findViewById(R.id.command_btn_cancel).performClick();
        click(main, R.id.img_guide); // the guide closes without loading home again
        assertNull(dialogWith(R.id.le_imei));
        // None of these tracker icons may fail without a tracker; none of them shows a tip either.
        for (int id : new int[] {R.id.lv_function_ico7, R.id.iv_battery, R.id.iv_gps_siganl, R.id.iv_gsm_signal,
                R.id.iv_online_status, R.id.iv_go_center}) {
            click(main, id);
        }
        assertEquals(View.GONE, main.findViewById(R.id.txt_tips).getVisibility());
        home.pause().stop().destroy(); // a closed home screen no longer listens: the screen turning on starts no polling
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        // After destroy, the screen-on broadcast must not schedule DeviceInfoService.ACTION.
        assertFalse(polled().contains(DeviceInfoService.ACTION));
    }

    @Test
    public void showsSelectedTrackerState() throws Exception {
        // The home_map drawable is copied to a temporary PNG and uploaded for Car 1's IMEI through
        // the Tracker service's UploadIconPlus path.
        File photo = File.createTempFile("car1", ".png"); // Car 1 gets a 48 px photo, as DeviceInfoActivity uploads it
        Files.copy(RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.home_map), photo.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        UploadUtil.post(RemoteInfo.getUriByServiceType(EnumServiceType.Tracker) + "/UploadIconPlus",
                Map.of("imei", "353000000000001", "filename", "car1.png"), Map.of("uploadfile", photo));
        Intent fromLogin = TestSupport.loginAsDemo();
        SafeApplication.getInstance().getDeviceByImei("353000000000002").DevicePassword = "4321"; // server's, not EEP's "0000"
        // openMain builds the screen only after the photo is on the server and the password has
        // been changed.
        MainActivity main = openMain(fromLogin);
        TestSupport.waitFor(() -> main.getString(R.string.save_succeed).equals(toast())); // synced, and home stays open
        assertFalse(main.isFinishing());
        // The photo view's drawable reaching an intrinsic width of 48 shows the uploaded image was
        // fetched and shown.
        TestSupport.waitFor(() -> ((ImageView) main.findViewById(R.id.iv_my_photo)).getDrawable().getIntrinsicWidth() == 48);
        assertEquals("Car 1", text(main, R.id.txt_name));
        assertEquals(main.getString(R.string.response_state_online), text(main, R.id.txt_online_status));
        // Both times end in HH:MM:SS; only that form is checked, not the date part.
        assertTrue(text(main, R.id.txt_gpstime).matches(".*\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(main, R.id.txt_receivedtime).matches(".*\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_photo_border).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_alarm).getVisibility());
        // The alarm banner joins two strings: the arrival event and the fence name.
        assertEquals(main.getString(R.string.event_arrived) + main.getString(R.string.command_fence_1),
                text(main, R.id.txt_alarm));
    }

    @Test
    public void switchesTrackerAndSavesChoice() throws Exception {
        MainActivity main = openMain(TestSupport.loginAsDemo());
        // With reverse_address off, the next tracker's address is shown as the raw "lat,lng" text
        // instead of a resolved address.
        new SettingTools(main).setBooleanShared("reverse_address", false);
        click(main, R.id.btn_next);
        TestSupport.waitFor(() -> text(main, R.id.txt_address).equals("22.555,114.105"));
        assertEquals("Car 2", text(main, R.id.txt_name));
        assertEquals(main.getString(R.string.response_state_offline), text(main, R.id.txt_online_status));
        // The choice is saved under choose_imei, so a later start opens on Car 2.
        assertEquals("353000000000002", new SettingTools(main).getStringShared("choose_imei"));
        click(main, R.id.btn_pre);
        assertEquals("Car 1", text(main, R.id.txt_name));
        View photo = main.findViewById(R.id.iv_my_photo); // a swipe to the left over the photo: the next one
        // DOWN at x 300 and UP at x 100 is a 200 px move to the left, which the photo handles like
        // btn_next.
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 50, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300, 50, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 50, 0));
        assertEquals("Car 2", text(main, R.id.txt_name));
    }

    @Test
    public void statusTipsAndCopyAddress() throws Exception {
        MainActivity main = openMain(TestSupport.loginAsDemo());
        click(main, R.id.iv_battery);
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_tips).getVisibility());
        assertEquals(main.getString(R.string.remaining_power) + ":76%", text(main, R.id.txt_tips));
        click(main, R.id.iv_gps_siganl);
        assertEquals(main.getString(R.string.gps_valid) + ":" + main.getString(R.string.valid), text(main, R.id.txt_tips));
        TestSupport.waitFor(() -> main.findViewById(R.id.txt_tips).getVisibility() == View.GONE);

        main.findViewById(R.id.txt_address).performLongClick();
        ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(CAR1_ADDRESS, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.succeed_copy_to_clipboard), toast());
    }

    @Test
    public void mapDrawerShowsTrackerOnGoogleOrBaidu() throws Exception {
        Intent fromLogin = TestSupport.loginAsDemo();
        MainActivity main = openMain(fromLogin); // no map_type yet and an English locale: Google
        click(main, R.id.btn_showmap);
        // Idling a second lets the drawer open and the map finish loading before the views are
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(((SlidingDrawer) main.findViewById(R.id.vehicle_dashboard_sd_map)).isOpened());
        View map = main.findViewById(R.id.map_container);
        assertEquals("Car 1", text(map, R.id.title));
        assertEquals(CAR1_ADDRESS, text(map, R.id.address));
        assertEquals("0.0km/h", text(map, R.id.speed));
        ((View) map.findViewById(R.id.title).getParent().getParent().getParent()).performClick(); // a tap on the info window
        Intent detail = shadowOf(main).getNextStartedActivity();
        // The detail intent carries needLoad and the alarm of the shown tracker.
        assertTrue(detail.getBooleanExtra("needLoad", false));
        assertEquals("Car 1", ((AlarmInfoSimple) detail.getSerializableExtra("alarmInfo")).DeviceName);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, main.findViewById(R.id.txt_alarm).getVisibility()); // the alarm is read

        GoogleMap google = ((com.google.android.gms.maps.SupportMapFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.map_container)).getMap();
        // Moves the camera to (0, 0) at zoom 5, far from Car 1.
        google.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 5)); // as if dragged away
        click(main, R.id.iv_go_center);
        // Converts the screen centre back to coordinates; iv_go_center must put it within 0.01
        // degrees of Car 1 at 22.54, 114.06.
        LatLng centre = google.getProjection().fromScreenLocation(new Point(map.getWidth() / 2, map.getHeight() / 2));
        assertEquals(22.54, centre.latitude, 0.01);
        assertEquals(114.06, centre.longitude, 0.01);
        // The pixel distance from the centre to longitude 116 on the same latitude; one zoom level
        // doubles the scale, so a span of 100 px becomes 200 px, give or take 2 px.
        IntSupplier east = () -> google.getProjection().toScreenLocation(new LatLng(22.54, 116)).x - map.getWidth() / 2;
        int span = east.getAsInt();
        click(main, R.id.iv_zoom_in);
        assertEquals(2 * span, east.getAsInt(), 2);
        click(main, R.id.iv_zoom_out);
        assertEquals(span, east.getAsInt(), 2);

        // From Car 1, btn_pre wraps around to the Bike, the last of the three trackers.
        click(main, R.id.btn_pre); // the Bike has a cell fix: an accuracy circle
        List<?> circles = ReflectionHelpers.getField(google, "mCircles");
        assertEquals(1, circles.size());
        assertEquals("Bike", text(map, R.id.title));
        // Another update of the same vehicle keeps one circle, so the earlier circle is replaced
        // rather than added to.
        main.getMapMonitorController().updateVehicle(ReflectionHelpers.getField(main, "mLastLocationInfo")); // another cell fix
        assertEquals(1, circles.size());

        // map_type 2 selects Baidu; the new MainActivity reuses the same login intent, and
        // choose_imei still holds the Bike.
        new SettingTools(main).setIntShared("map_type", 2);
        MainActivity baidu = Robolectric.buildActivity(MainActivity.class, fromLogin).setup().get(); // still on the Bike
        click(baidu, R.id.btn_showmap);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(baidu.getSupportFragmentManager().findFragmentById(R.id.map_container)
                instanceof com.baidu.mapapi.map.SupportMapFragment);
        assertEquals("Bike", text(baidu.findViewById(R.id.map_container), R.id.title));
    }

    @Test
    public void callsAndListensInToTheDeviceSim() throws Exception {
        MainActivity main = openMain(TestSupport.loginAsDemo());
        // Both icons ask for confirmation and then dial Car 1's SIM number; the two calls differ
        // only in the digit after the comma.
        click(main, R.id.lv_function_ico1);
        confirm();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000001,2", call.getDataString());
        click(main, R.id.lv_function_ico7);
        confirm();
        assertEquals("tel:13800000001,1", shadowOf(main).getNextStartedActivity().getDataString());

        // With the SIM number cleared, the icon only shows a toast: no dialog opens and no call is
        // started.
        SafeApplication.getInstance().getDeviceByImei("353000000000001").DeviceSIMNO = "";
        click(main, R.id.lv_function_ico7);
        assertEquals(main.getString(R.string.no_device_no), toast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void locatesOnlineTrackerByCommandAndOfflineBySms() throws Exception {
        MainActivity main = openMain(TestSupport.loginAsDemo());
        click(main, R.id.lv_function_ico2);
        // Car 1 is online, so a command is sent; the first toast comes at once and the position
        // arrives later as a second toast.
        assertEquals(main.getString(R.string.command_receied_and_reponse_later), toast());
        TestSupport.waitFor(() -> CAR1_ADDRESS.equals(toast())); // the A10 reply's position

        click(main, R.id.btn_next); // Car 2 is offline
        // A ready SIM is needed for the SMS path; offline Car 2 is located by SMS after
        // confirmation.
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        click(main, R.id.lv_function_ico2);
        confirm();
        assertEquals("13800000002", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // The text sent is the device password, a comma, and A10.
        assertEquals("0000,A10", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void alarmBannerOpensEventDetail() throws Exception {
        MainActivity main = openMain(TestSupport.loginAsDemo());
        click(main, R.id.txt_alarm);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), opened.getComponent().getClassName());
        AlarmInfoSimple alarm = (AlarmInfoSimple) opened.getSerializableExtra("alarmInfo");
        // The banner holds alarm code 112 for Car 1; opening it hides the banner.
        assertEquals(112, alarm.Code);
        assertEquals("353000000000001", alarm.Imei);
        assertEquals(View.GONE, main.findViewById(R.id.txt_alarm).getVisibility());
        // EventDetailActivity must set up from this intent without error.
        Robolectric.buildActivity(EventDetailActivity.class, opened).setup();
    }

    @Test
    public void addsFirstDeviceToAnEmptyAccount() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.login("newbie", "123456")).setup().get();
        // newbie's home opens the add-device dialog straight away.
        Dialog add = dialogWith(R.id.le_imei);
        ((LabelEditText) add.findViewById(R.id.le_imei)).setContentText("353000000000001"); // bound to demo
        add.findViewById(R.id.command_btn_confirm).performClick(); // no password: nothing is sent
        assertNull(toast());
        ((LabelEditText) add.findViewById(R.id.le_password)).setContentText("0000");
        // With a password present, the request is sent, but the IMEI already belongs to demo, so
        // the save fails.
        add.findViewById(R.id.command_btn_confirm).performClick();
        TestSupport.waitFor(() -> toast() != null);
        assertEquals(main.getString(R.string.save_failed), toast());

        add.findViewById(R.id.iv_qr_code).performClick(); // the IMEI read from the device's QR code
        // The QR icon starts MipcaCaptureActivity for a result; receiveResult returns its "result"
        // extra into the IMEI field.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MipcaCaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "353000000000004"));
        assertEquals("353000000000004", ((LabelEditText) add.findViewById(R.id.le_imei)).getContentText());
        ((LabelEditText) add.findViewById(R.id.le_password)).setContentText("1234");
        add.findViewById(R.id.command_btn_confirm).performClick();
        // A successful add selects the new tracker, starts DeviceInfoService polling and then
        // opens the bind-account dialog.
        TestSupport.waitFor(() -> main.getString(R.string.save_succeed).equals(toast()));
        assertEquals("Tracker 4", text(main, R.id.txt_name));
        assertEquals("353000000000004", new SettingTools(main).getStringShared("choose_imei"));
        assertTrue(polled().contains(DeviceInfoService.ACTION));
        assertNotNull(dialogWith(R.id.ed_bindaccount_newaccount));
    }

    @Test
    public void bindsSecondAccount() throws Exception {
        MainActivity main = openMain(TestSupport.loginAsDemo());
        // The demo login shows the bind dialog, whose first field is filled with the current
        // account, demo.
        Dialog bind = dialogWith(R.id.ed_bindaccount_newaccount);
        assertEquals("demo", ((EditText) bind.findViewById(R.id.ed_bindaccount_imei)).getText().toString());
        // Each row holds the new account, the account typed again, the password and the expected
        // toast; the first four are refused for length, mismatch, empty password and an existing
        // account, and the last one saves.
        String[][] cases = {
                {"abc", "abc", "123456", main.getString(R.string.bindaccount_leastcharts)},
                {"demo22", "demo2", "123456", main.getString(R.string.bindaccount_nomatch)},
                {"demo2", "demo2", "", main.getString(R.string.password_not_allow_empty)},
                {"demo", "demo", "123456", main.getString(R.string.bindaccount_user_existed)},
                {"demo2", "demo2", "123456", main.getString(R.string.save_succeed)}};
        for (String[] c : cases) {
            // Each case waits for its own toast, so the previous one is cleared first.
            ShadowToast.reset();
            ((EditText) bind.findViewById(R.id.ed_bindaccount_newaccount)).setText(c[0]);
            ((EditText) bind.findViewById(R.id.ed_bindaccount_newaccount_again)).setText(c[1]);
            ((EditText) bind.findViewById(R.id.ed_bindaccount_password)).setText(c[2]);
            bind.findViewById(R.id.btn_bindaccount_confirm).performClick();
            TestSupport.waitFor(() -> toast() != null);
            assertEquals(c[3], toast());
        }
        assertFalse(bind.isShowing());
        assertEquals("demo2", SafeApplication.getInstance().getCurrentUserInfo().User_Second_Account);
    }

    @Test
    public void pollsLastLocationAndOnlineStateUntilScreenOff() throws Exception {
        MainActivity main = openMain(TestSupport.loginAsDemo());
        // The login's follow-up fetch fills in Car 1's firmware version.
        TestSupport.waitFor(() -> "1.0.4".equals(SafeApplication.getInstance().getDeviceByImei("353000000000001").NewFirmWareVersion));
        TestSupport.waitFor(() -> SafeApplication.getInstance().mServiceInfo != null); // update check, silent: same version
        AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // toMap would throw on a repeated action, so each polled service action occurs only once
        // here.
        Map<String, Intent> started = shadowOf(am).getScheduledAlarms().stream()
                .map(a -> shadowOf(a.operation).getSavedIntent())
                .collect(Collectors.toMap(Intent::getAction, i -> i));

        click(main, R.id.lv_function_ico2); // locate now: the server gets a new fix
        TestSupport.waitFor(() -> CAR1_ADDRESS.equals(toast()));
        String gpsTime = text(main, R.id.txt_gpstime);
        // Starting the service with its scheduled intent stands in for the alarm firing; the GPS
        // time text then changes to the new fix.
        Robolectric.buildService(DeviceInfoService.class, started.get(DeviceInfoService.ACTION)).create().startCommand(0, 1);
        TestSupport.waitFor(() -> !text(main, R.id.txt_gpstime).equals(gpsTime));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The new position also opens the map drawer.
        assertTrue(((SlidingDrawer) main.findViewById(R.id.vehicle_dashboard_sd_map)).isOpened());

        // Car 1 is marked offline locally; stepping away and back makes the screen show it that
        // way.
        SafeApplication.getInstance().getDeviceByImei("353000000000001").LastInfo.DeviceState.CheckOnline = false;
        click(main, R.id.btn_next);
        click(main, R.id.btn_pre); // Car 1 shown offline until the online state comes
        assertEquals(main.getString(R.string.response_state_offline), text(main, R.id.txt_online_status));
        // Running OnlineStateService fetches the server's state, which shows Car 1 online again.
        Robolectric.buildService(OnlineStateService.class, started.get(OnlineStateService.ACTION)).create().startCommand(0, 1);
        TestSupport.waitFor(() -> text(main, R.id.txt_online_status).equals(main.getString(R.string.response_state_online)));

        // Screen off stops polling, leaving only the SEND_ALARM action scheduled; screen on brings
        // back all three.
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("com.bratara.MTSafe.action.SEND_ALARM"), polled());
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertEquals(3, polled().size());
    }

    @Test
    public void menuKeyShowsMainMenu() throws Exception {
        MainActivity main = openMain(TestSupport.loginAsDemo());
        assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))); // left to the system
        // An entry for each menu row: settings, device manager, log out back to login, and exit,
        // which starts nothing.
        String[] opens = {SystemSettingActivity.class.getName(), DeviceManagerActivity.class.getName(),
                LoginActivity.class.getName(), null};
        // Exit is only asked, so the dialog stays up; log out comes last because it finishes the
        // activity.
        for (int i : new int[] {0, 1, 3, 2}) { // exit (3) is asked, not confirmed: it would end the test's process
            // A full press, down and then up, is sent for each menu opening.
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // Idling lets the list lay out its rows, so getChildAt(i) finds them.
            ShadowLooper.idleMainLooper();
            View item = ((ListView) popup.getContentView().findViewById(R.id.mainmenu_listview)).getChildAt(i);
            assertEquals(main.getResources().getStringArray(R.array.main_menu)[i], text(item, R.id.ItemText));
            item.performClick();
            // Each pick dismisses the popup, whatever the item does.
            assertFalse(popup.isShowing());
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(opens[i], next == null ? null : next.getComponent().getClassName());
        }
        // The exit item's dialog is still the latest alert dialog, checked by its title.
        assertEquals(main.getString(R.string.sure_exit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(main.isFinishing()); // logged out: polling stopped
        // After the logout, only the SEND_ALARM action stays scheduled.
        assertEquals(List.of("com.bratara.MTSafe.action.SEND_ALARM"), polled());
    }
}
