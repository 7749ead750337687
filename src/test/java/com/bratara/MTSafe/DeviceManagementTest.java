/*
 * Runs the device-management screens for the demo account against the server. setUp logs in, opens
 * Main, waits until the first tracker's NewFirmWareVersion has been fetched, then walks from Main
 * through SystemSettingActivity to DeviceManagerActivity with started(), which builds each screen
 * from the intent its opener recorded. Tests open a tracker's DeviceInfoActivity with openRow and
 * check that edits reach the details screen, the manager's list rows and Main. The SMS, camera,
 * gallery and crop apps are played by Robolectric shadows, the MediaStand provider and files
 * written by jpeg(). toast() clears the shadow toasts after each match, so an older toast can
 * never satisfy a later expectation.
 */
package com.bratara.MTSafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratara.MTSafe.common.SMSTool;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.widgets.CommonLinearLayout;
import com.bratara.MTSafe.widgets.LabelEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Device management: Main → Settings → device manager → a tracker's details and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagementTest {
    private MainActivity main;
    private DeviceManagerActivity manager;
    /**
     * The server's port, used to fetch an uploaded icon over HTTP.
     */
    private int port;
    /**
     * The RGB colour that every generated picture is filled with; shows() looks for it in image
     * views.
     */
    private static final int PHOTO_COLOUR = 0xD03020;

    @Before
    public void setUp() throws Exception {
        port = TestSupport.startServer();
        main = Robolectric.buildActivity(MainActivity.class, TestSupport.loginAsDemo()).setup().get();
        // The firmware fields that the details screens show depend on this value having arrived.
        TestSupport.waitFor(() -> SafeApplication.getInstance().getAllTrackers().get(0).NewFirmWareVersion != null);
        // Main's right-hand icon opens the system settings.
        rightIcon(main);
        SystemSettingActivity settings = started(main, SystemSettingActivity.class);
        settings.findViewById(R.id.systemsetting_btn_device_manage).performClick();
        manager = started(settings, DeviceManagerActivity.class);
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void addDeviceFromTheList() {
        // The manager's right-hand icon opens the add-device dialog.
        rightIcon(manager);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View confirm = dialog.findViewById(R.id.command_btn_confirm);
        confirm.performClick();
        // Confirming with empty fields is refused.
        toast(R.string.invalid_value_tips);
        dialog.findViewById(R.id.iv_qr_code).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(manager).getNextStartedActivityForResult();
        assertEquals(MipcaCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner's result comes back in the "result" extra. It supplies the new tracker's
        // IMEI, because no IMEI is typed in this test.
        shadowOf(manager).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "353000000000004"));
        LabelEditText password = (LabelEditText) dialog.findViewById(R.id.le_password);
        password.setContentText("9999");
        confirm.performClick();
        // A wrong password for the new tracker makes the add fail. The next try, with 1234,
        // succeeds.
        toast(R.string.add_device_failed);
        password.setContentText("1234");
        confirm.performClick();
        toast(R.string.save_succeed);
        // The added tracker is the fourth row, after the three existing ones.
        assertEquals("Tracker 4", rowText(3, R.id.tv_trackername));
        // Main is on Car 1, so "previous" wraps around to the last tracker, the one just added.
        main.findViewById(R.id.btn_pre).performClick();
        assertEquals("Tracker 4", text(main, R.id.txt_name));
    }

    @Test
    public void firstDeviceOfAnEmptyAccountIsListed() throws Exception {
        // logged out first, as Settings' logout does: with auto_login still on, the login screen signs demo in again
        new SettingTools(manager).setBooleanShared("auto_login", false);
        // A second account whose device list starts empty.
        TestSupport.login("newbie", "123456");
        // A new manager screen is built so that it loads the new account's list.
        manager = Robolectric.buildActivity(DeviceManagerActivity.class).setup().get();
        rightIcon(manager);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((LabelEditText) dialog.findViewById(R.id.le_imei)).setContentText("353000000000004");
        ((LabelEditText) dialog.findViewById(R.id.le_password)).setContentText("1234");
        dialog.findViewById(R.id.command_btn_confirm).performClick();
        toast(R.string.save_succeed);
        // The first device of the empty account becomes row 0.
        assertEquals("Tracker 4", rowText(0, R.id.tv_trackername));
    }

    @Test
    public void languageChangeListsEachTrackerOnce() {
        manager.changeLanguageListener.afterChangeLanguage();
        // After the language rebuild the list still has the three trackers exactly once.
        assertEquals(3, rows());
    }

    @Test
    public void detailsShowTheTrackerAndTheirEditsReachDetailsListAndMain() {
        // Opens row 2, the Bike.
        DeviceInfoActivity bike = openRow(2);
        assertEquals("353000000000003", text(bike, R.id.txt_imei));
        assertEquals("Bike", text(bike, R.id.txt_name));
        assertEquals("13800000003", text(bike, R.id.txt_simno));
        // The firmware version line is shown, and the update row stays hidden because the version
        // already matches.
        assertEquals(bike.getString(R.string.device_firmver) + ":1.0.4", text(bike, R.id.tv_ota_old));
        assertTrue(bike.findViewById(R.id.tv_ota_old).isShown());
        assertFalse(bike.findViewById(R.id.ly_ota).isShown()); // already the newest firmware

        DeviceInfoActivity info = openRow(0);

        info.findViewById(R.id.ly_name).performClick();
        SetDeviceNameActivity name = started(info, SetDeviceNameActivity.class);
        assertEquals("Car 1", ((LabelEditText) name.findViewById(R.id.et_devicename)).getContentText());
        ((LabelEditText) name.findViewById(R.id.et_devicename)).setContentText("Van");
        rightIcon(name);
        toast(R.string.save_succeed);
        assertTrue(name.isFinishing());
        // The new name appears on the details screen, in the manager's row and on Main.
        assertEquals("Van", text(info, R.id.txt_name));
        assertEquals("Van", rowText(0, R.id.tv_trackername));
        assertEquals("Van", text(main, R.id.txt_name));

        info.findViewById(R.id.ly_simno).performClick();
        SetDeviceSimNoActivity sim = started(info, SetDeviceSimNoActivity.class);
        ((LabelEditText) sim.findViewById(R.id.et_devicesimno)).setContentText("");
        sim.findViewById(R.id.btn_confirm).performClick();
        toast(R.string.save_succeed);
        // An empty SIM number shows the prompt text on the details screen and nothing in the list
        // row.
        assertEquals(info.getString(R.string.tips_set_device_simno), text(info, R.id.txt_simno));
        assertEquals("", rowText(0, R.id.tv_tracker_sim));
        info.findViewById(R.id.ly_simno).performClick();
        // Opening the SIM screen again passes "" as the simno extra, not the prompt text.
        assertEquals("", shadowOf(info).getNextStartedActivity().getStringExtra("simno"));

        info.findViewById(R.id.ly_remark).performClick();
        SetDeviceRemarkActivity remark = started(info, SetDeviceRemarkActivity.class);
        ((LabelEditText) remark.findViewById(R.id.et_deviceremark)).setContentText("Blue van");
        rightIcon(remark);
        toast(R.string.save_succeed);
        assertEquals("Blue van", text(info, R.id.txt_remark));
        assertEquals("Blue van", rowText(0, R.id.tv_remark));
    }

    @Test
    public void devicePasswordGoesToTheDeviceThenTheServer() {
        DeviceInfoActivity info = openRow(0);
        info.findViewById(R.id.ly_password).performClick();
        SetPasswordActivity screen = started(info, SetPasswordActivity.class);
        // The three checks come in a fixed order: the old password must match (the current one is
        // 0000), the new one must not be empty, and it must be typed the same twice.
        passwords(screen, "1111", "4321", "4321");
        rightIcon(screen);
        toast(R.string.password_not_match_old);
        passwords(screen, "0000", "", "");
        rightIcon(screen);
        toast(R.string.password_not_allow_empty);
        passwords(screen, "0000", "4321", "4320");
        rightIcon(screen);
        toast(R.string.password_not_match_new);
        passwords(screen, "0000", "4321", "4321");
        rightIcon(screen);
        toast(R.string.save_succeed); // after F20 has come back from the tracker
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Once the save succeeds, the in-memory tracker holds the new password.
        assertEquals("4321", SafeApplication.getInstance().getDeviceByImei("353000000000001").DevicePassword);
    }

    @Test
    public void hostStartedDevicePasswordScreenSavesOnServerOrSendsF20() {
        // The screen is started for the Bike, and two paths are tested: the confirm button first,
        // then the title bar's right-hand icon.
        Intent intent = new Intent(main, SetDevicePasswordActivity.class).putExtra("imei", "353000000000003");
        SetDevicePasswordActivity screen = Robolectric.buildActivity(SetDevicePasswordActivity.class, intent).setup().get();
        passwords(screen, "0000", "5555", "5556");
        screen.findViewById(R.id.btn_confirm).performClick();
        toast(R.string.password_not_match_new);
        passwords(screen, "0000", "5555", "5555");
        screen.findViewById(R.id.btn_confirm).performClick();
        toast(R.string.save_succeed);
        assertTrue(screen.isFinishing());

        // A new screen for the same tracker now rejects 0000, which shows that the first save
        // changed the password to 5555.
        screen = Robolectric.buildActivity(SetDevicePasswordActivity.class, intent).setup().get();
        passwords(screen, "0000", "6666", "6666");
        rightIcon(screen);
        toast(R.string.password_not_match_old);
        passwords(screen, "5555", "6666", "6666");
        rightIcon(screen);
        toast(R.string.save_succeed);
        assertEquals("6666", SafeApplication.getInstance().getDeviceByImei("353000000000003").DevicePassword);
    }

    @Test
    public void devicePasswordCommandThatGetsNoReplyEndsItsProgress() {
        // This is Car 2, whose commands come back as offline.
        Intent intent = new Intent(main, SetDevicePasswordActivity.class).putExtra("imei", "353000000000002");
        SetDevicePasswordActivity screen = Robolectric.buildActivity(SetDevicePasswordActivity.class, intent).setup().get();
        passwords(screen, "0000", "7777", "7777");
        rightIcon(screen);
        toast(R.string.response_state_offline_with_buffer); // Car 2 is offline
        // Both the offline reply and the network failure after it must close the progress dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // With the server stopped, the same save fails on the network.
        TestSupport.stopServer();
        rightIcon(screen);
        toast(R.string.network_wrong);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void removeDevicesButKeepTheLastOne() {
        // "Next" moves Main from Car 1 to Car 2.
        main.findViewById(R.id.btn_next).performClick();
        assertEquals("Car 2", text(main, R.id.txt_name));
        DeviceInfoActivity info = openRow(0);
        rightIcon(info);
        // Removing a device goes through a confirm dialog.
        confirm(info.getString(R.string.confirm_remove_device));
        toast(R.string.delete_success);
        assertTrue(info.isFinishing());
        assertEquals(2, rows());
        assertEquals("Car 2", rowText(0, R.id.tv_trackername));
        assertEquals("Car 2", text(main, R.id.txt_name)); // Main stays on the tracker it showed

        info = openRow(0);
        rightIcon(info);
        confirm(info.getString(R.string.confirm_remove_device));
        toast(R.string.delete_success);
        assertEquals(1, rows());
        // Once Car 2 is removed, Main moves on to the Bike, the only tracker left.
        assertEquals("Bike", text(main, R.id.txt_name));

        info = openRow(0);
        rightIcon(info);
        // The last tracker cannot be removed, so the list keeps one row.
        toast(R.string.can_not_remove_tracker);
        assertEquals(1, rows());
    }

    @Test
    public void apnGoesToTheTrackerBySms() throws Exception {
        ShadowTelephonyManager phone = shadowOf(main.getSystemService(TelephonyManager.class));
        // A ready SIM with a country set lets the APN screen offer sending by SMS.
        phone.setSimCountryIso("cn");
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        DeviceInfoActivity info = openRow(0);
        info.findViewById(R.id.ly_apn).performClick();
        SettingAPNActivity apn = started(info, SettingAPNActivity.class);
        ((LabelEditText) apn.findViewById(R.id.et_apn_name)).setContentText("cmnet");
        ((LabelEditText) apn.findViewById(R.id.et_apn_account)).setContentText("gprs");
        ((LabelEditText) apn.findViewById(R.id.et_apn_password)).setContentText("secret");
        rightIcon(apn);
        confirm(apn.getString(R.string.setting_apn_by_sms));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The SMS goes to Car 1's SIM number from the list.
        assertEquals("13800000001", sms.getDestinationAddress());
        assertEquals("0000,A21,,,,cmnet,gprs,secret", sms.getText());
        // Reports a successful send on the sent intent, as the radio would, and the app then shows
        // its success toast.
        sms.getSentIntent().send(Activity.RESULT_OK);
        toast(R.string.sms_send_succeed);
    }

    @Test
    public void screensStopListeningForSmsWhenRebuiltOrClosed() {
        // Counts the receivers for the SMS-sent action before anything changes. Every later state
        // is compared with this count.
        long listening = smsReceivers();
        main.sendBroadcast(new Intent(SystemSettingActivity.ACTION_CHANGE_LANGUAGE)); // Main builds its parts again
        shadowOf(Looper.getMainLooper()).idle();
        // Rebuilding Main must not add or leave behind receivers.
        assertEquals(listening, smsReceivers());
        row(0).performClick();
        ActivityController<DeviceInfoActivity> info = Robolectric.buildActivity(DeviceInfoActivity.class,
                shadowOf(manager).getNextStartedActivity()).setup();
        // The details screen registers one receiver, and destroying it must unregister that
        // receiver.
        assertEquals(listening + 1, smsReceivers());
        info.destroy();
        assertEquals(listening, smsReceivers());
    }

    private long smsReceivers() {
        // Counts the application's registered receivers whose filter includes SMS_SEND_ACTIOIN.
        return shadowOf(main.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction(SMSTool.SMS_SEND_ACTIOIN)).count();
    }

    @Test
    public void firmwareUpdateByCommandOnlineOrAfterAWakeUpSms() throws Exception {
        shadowOf(main.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        // Row 1 is Car 2, which is offline, so a firmware update first needs a wake-up SMS.
        DeviceInfoActivity offline = openRow(1);
        offline.findViewById(R.id.ly_ota).performClick();
        confirm(offline.getString(R.string.sure_to_ota_after_activate));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13800000002", sms.getDestinationAddress());
        // The wake-up text "A00" goes to Car 2's SIM number.
        assertEquals("A00", sms.getText());
        // An incoming SMS broadcast lets the screen go on to send the update command.
        offline.sendBroadcast(incomingSms());
        toast(R.string.response_state_offline_with_buffer); // FC5 is buffered for the sleeping tracker
        assertEquals(offline.getString(R.string.ota_doing), text(offline, R.id.tv_ota_progress));

        DeviceInfoActivity online = openRow(0);
        assertTrue(online.findViewById(R.id.tv_ota_progress).isShown());
        online.findViewById(R.id.ly_ota).performClick();
        // The confirm message for an online tracker names the new version, 1.0.4.
        confirm(online.getString(R.string.new_version) + "(1.0.4):" + online.getString(R.string.sure_to_ota));
        assertEquals(online.getString(R.string.ota_doing), text(online, R.id.tv_ota_progress));
        String received = online.getString(R.string.ota_fc7);
        // The progress text must reach the received stage and then the finished stage, in that
        // order.
        TestSupport.waitFor(() -> received.equals(text(online, R.id.tv_ota_progress)));
        String done = online.getString(R.string.ota_fc32);
        TestSupport.waitFor(() -> done.equals(text(online, R.id.tv_ota_progress)));
        // When the update is finished, the shown firmware version is 1.0.4.
        assertEquals(online.getString(R.string.device_firmver) + ":1.0.4", text(online, R.id.tv_ota_old));
    }

    @Test
    public void devicePhotoFromCameraOrGalleryIsCroppedUploadedAndServedBack() throws Exception {
        DeviceInfoActivity info = openRow(0);
        info.findViewById(R.id.ly_icon).performClick();
        // With no external storage, no photo can be taken.
        toast(R.string.no_sd_no_photo);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers MediaStand under the media authority so the app's scans and lookups reach it.
        Robolectric.buildContentProvider(MediaStand.class).create(MediaStore.AUTHORITY);
        ImageView mainIcon = (ImageView) main.findViewById(R.id.iv_my_photo);

        info.findViewById(R.id.ly_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_take_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is asked to write to PICTURE. MediaStand.path is set when the app has that
        // output scanned.
        assertEquals(MediaStand.PICTURE, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        File photo = new File(MediaStand.path);
        jpeg(photo, 640, 480); // the camera app saves where it was asked to and hands back no data
        // The result carries no data, so the app must find the photo where it told the camera to
        // save it.
        shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, null);
        cropAndUpload(info, photo);
        ImageView rowIcon = (ImageView) row(0).findViewById(R.id.iv_icon);
        TestSupport.waitFor(() -> shows(rowIcon, PHOTO_COLOUR)); // the list fetches it from GetIconToImage
        TestSupport.waitFor(() -> shows(mainIcon, PHOTO_COLOUR));
        Bundle bike = new Bundle(); // the Bike's details report an upload: home keeps Car 1's photo
        bike.putString("imei", "353000000000003");
        bike.putString("icon_name", "bike.jpg");
        Utility.sendBroadcast(DeviceInfoActivity.UPDATE_ICON_ACTION, info, bike);
        // Idles the main looper for a second of wall time, so that any reaction to the Bike
        // broadcast has run before the check.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shows(mainIcon, PHOTO_COLOUR));

        info.findViewById(R.id.ly_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gallary).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        // The gallery is opened through the document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        File picked = new File(photo.getParentFile(), "IMG_garden.jpg");
        jpeg(picked, 800, 600);
        // MediaStand's lookup for id 42 now returns the picked file's path.
        MediaStand.path = picked.getPath();
        // The document id is URL-encoded "image:42". The app resolves the number after the colon
        // through the media provider.
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A42")));
        cropAndUpload(info, picked);
        assertEquals(800, ImageIO.read(picked).getWidth()); // the picked picture itself is kept
        for (String id : new String[] {"42", "image%3A43"}) { // ids without a colon or not in the media store
            Intent other = new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/" + id));
            assertNull(DeviceInfoActivity.selectImage(info, other));
        }
    }

    /** The crop app writes its 400x400 result where it is asked to; then the app uploads it and the server serves it back. */
    private void cropAndUpload(DeviceInfoActivity info, File photo) throws Exception {
        // The crop request must point at the source picture, and its output extra says where the
        // cropped result goes.
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.fromFile(photo), crop.intent.getData());
        File cropped = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        jpeg(cropped, 400, 400);
        // An empty result intent is enough, because the app reads the cropped file it asked for.
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        toast(R.string.upload_icon_succeed);
        assertTrue(shows((ImageView) info.findViewById(R.id.iv_icon), PHOTO_COLOUR));
        try (InputStream served = new URL("http://127.0.0.1:" + port + "/Tracker/GetIconToImage/353000000000001").openStream()) {
            // The server must serve back, byte for byte, the cropped file that was uploaded.
            assertArrayEquals(Files.readAllBytes(cropped.toPath()), served.readAllBytes());
        }
    }

    /**
     * Stand-in for the system media provider, knowing one picture (id 42): the system scans a camera's file:// output into
     * it, and the app looks a gallery pick's file path up in it.
     */
    public static class MediaStand extends ContentProvider {
        /**
         * The one picture this provider knows: id 42.
         */
        static final Uri PICTURE = Uri.parse("content://media/external/images/media/42");
        /**
         * Static so that the test and the provider instance share it. It is set by call() or by
         * the test directly.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The returned bundle hands PICTURE back under EXTRA_STREAM as the scanned file's
            // content URI.
            path = arg; // scan_file
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, PICTURE);
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only id 42 yields a row, holding the current path. Any other id gives an empty
            // cursor, which the test expects to make selectImage return null.
            if ("42".equals(args[0])) {
                cursor.addRow(new Object[] {path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider's other operations are not used by these tests and return empty
            // results.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---- helpers

    private static void rightIcon(Activity activity) {
        ((CommonLinearLayout) activity.findViewById(R.id.common_layout)).getFunctionButton().performClick();
    }

    /** Builds the screen that the opener started, with the intent it started. */
    private static <T extends Activity> T started(Activity opener, Class<T> type) {
        // Fails if the opener started a different screen. Otherwise the screen is built with
        // create, start and resume.
        Intent intent = shadowOf(opener).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Clicks the device manager's row at position and builds the details screen it opens. */
    private DeviceInfoActivity openRow(int position) {
        row(position).performClick();
        return started(manager, DeviceInfoActivity.class);
    }

    /** The row at position as the device manager's list draws it. */
    private View row(int position) {
        ListView list = (ListView) manager.findViewById(R.id.device_manager_listview);
        // A null convertView makes the adapter build a fresh row from its current data, without
        // any layout pass.
        return list.getAdapter().getView(position, null, list);
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** Whether the view shows a picture whose centre has about that colour (JPEG and RGB 565 shift it a little). */
    private static boolean shows(ImageView view, int rgb) {
        Drawable shown = view.getDrawable();
        if (!(shown instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
        // Only the centre pixel is tested. For example, PHOTO_COLOUR is r208 g48 b32, and a pixel
        // of r206 g50 b33 differs by 2+2+1=5, which is under the limit of 40.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(Color.red(pixel) - Color.red(rgb)) + Math.abs(Color.green(pixel) - Color.green(rgb))
                + Math.abs(Color.blue(pixel) - Color.blue(rgb)) < 40;
    }

    /** A picture of one colour, as the camera, gallery or crop app would save it. */
    private static void jpeg(File file, int width, int height) throws Exception {
        // Every pixel is filled with PHOTO_COLOUR, so any crop or scale still has that colour at
        // its centre.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, PHOTO_COLOUR);
            }
        }
        // Parent folders are created first, because the camera and crop paths may not exist yet.
        file.getParentFile().mkdirs();
        assertTrue(ImageIO.write(image, "jpg", file));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the toast with that text, then forgets the toasts shown so far. */
    private void toast(int id) {
        String expected = main.getString(id);
        TestSupport.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // Clears the shadow's toast history, so the next wait sees only new toasts.
        ShadowToast.reset();
    }

    /** Checks the latest confirm dialog's message (or title) and presses its positive button. */
    private static void confirm(String shown) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = shadowOf(dialog).getMessage();
        // A dialog with an empty message is matched on its title instead.
        assertEquals(shown, String.valueOf(message.length() > 0 ? message : shadowOf(dialog).getTitle()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the button click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An SMS as the phone delivers it: a GSM SMS-DELIVER PDU from +27838890001 saying "hellohello". */
    private static Intent incomingSms() {
        // Each pair of hex digits becomes one byte, so the PDU is half as long as the string.
        String hex = "07917283010010F5040BC87238880900F10000993092516195800AE8329BFD4697D9EC37";
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // The PDUs travel as an Object[] under "pdus", one entry per PDU, as SMS_RECEIVED
        // broadcasts carry them.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] {pdu});
    }

    private int rows() {
        return ((ListView) manager.findViewById(R.id.device_manager_listview)).getAdapter().getCount();
    }

    /**
     * Fills the old, new and confirm fields. Both password screens use the same field ids.
     */
    private static void passwords(Activity screen, String old, String fresh, String again) {
        ((LabelEditText) screen.findViewById(R.id.et_orgin_pas)).setContentText(old);
        ((LabelEditText) screen.findViewById(R.id.et_new_pas)).setContentText(fresh);
        ((LabelEditText) screen.findViewById(R.id.et_new_pas_confirm)).setContentText(again);
    }
}
