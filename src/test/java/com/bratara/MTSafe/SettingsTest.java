/*
 * Runs account and settings tasks the way a user reaches them, then checks their effects in the
 * screens, in stored preferences, in the AlarmManager shadow and in the lists the server keeps.
 * Every test begins with openSettings. That call logs in, builds MainActivity, taps its title
 * function button and builds SystemSettingActivity from the intent that tap started. It also
 * leaves mainController and main set for later assertions and lifecycle steps. Later screens are
 * opened by following the intent the previous screen started. Saves, logins and redraws can finish
 * after the click returns, so their outcomes are awaited with TestSupport.waitFor rather than
 * checked at once.
 */
package com.bratara.MTSafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.map.MKOfflineMap;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.map.MeiMapType;
import com.bratara.MTSafe.service.AlarmInfoService;
import com.bratara.MTSafe.service.DeviceInfoService;
import com.bratara.MTSafe.widgets.LabelEditText;
import com.bratara.MTSafe.widgets.MapFragment.BaiduMapFragment;
import com.bratara.MTSafe.widgets.MapFragment.GoogleMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Account and settings tasks, each started as a user would: login, Main's title right icon, Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set only by openSettings; tests that touch main or mainController depend on having called it
     * first.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, because openSettings and each save, password check, update check
        // and feedback send need the server up.
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    private SystemSettingActivity openSettings() throws Exception {
        mainController = Robolectric.buildActivity(MainActivity.class, TestSupport.loginAsDemo()).setup();
        main = mainController.get();
        main.getMainContentView().getFunctionButton().performClick();
        return open(main, SystemSettingActivity.class);
    }

    /** Builds the screen from the intent the opener started last. */
    private static <T extends Activity> T open(Activity opener, Class<T> screen) {
        // The shadow hands out each started intent once, so the next call gets the following one.
        // The assertion fails when the click started some other screen.
        Intent intent = shadowOf(opener).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup takes the screen through create, start and resume, so its views and listeners
        // exist before it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((LabelEditText) screen.findViewById(id)).setContentText(text);
    }

    /**
     * An overload for list rows and other plain views. Both versions fail with a cast error when
     * the id is not a TextView.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Toasts are compared by text, so the expected text is read from the app's own string
     * resources.
     */
    private static String toast(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The repeat period in ms of the polling alarm that starts the service, or -1 when none is set. */
    private static long pollingPeriod(Class<?> service) {
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // The alarm is matched by the component of the intent saved in its PendingIntent. The
        // first match wins, so when several alarms target one service only the first listed is
        // reported.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm.interval;
            }
        }
        // -1 cannot be a valid interval, so it tells "no alarm" apart from any real period.
        return -1;
    }

    private static SettingTools prefs() {
        // A new SettingTools is built on every call, so each assertion reads the stored value as
        // it is at that moment.
        return new SettingTools(RuntimeEnvironment.getApplication());
    }

    /** A list the stand-in server keeps (users, messages...). */
    private static List<?> server(String list) {
        // The field store is read statically from StubServer, and then its named list is read from
        // that store.
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(StubServer.class, "store"), list);
    }

    private static String serverUser(String field) {
        // Always the first user in the list; the tests treat it as the logged-in demo account.
        return ReflectionHelpers.getField(server("users").get(0), field);
    }

    /** Taps a profile row, saves the value in the field screen and hands its result back. */
    private static UpdatedFieldActivity editField(AccountInfoActivity account, int row, String value, String password) {
        account.findViewById(row).performClick();
        ShadowActivity.IntentForResult request = shadowOf(account).getNextStartedActivityForResult();
        UpdatedFieldActivity edit = Robolectric.buildActivity(UpdatedFieldActivity.class, request.intent).setup().get();
        type(edit, R.id.et_field, value);
        // A null password leaves the password field empty; only the second-account change in the
        // profile test passes one.
        if (password != null) {
            type(edit, R.id.et_field_pass, password);
        }
        edit.getMainContentView().getFunctionButton().performClick();
        // Any toast ends this wait. Callers therefore reset ShadowToast between saves, or an
        // earlier toast would end it at once.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Returns the field screen's result to the profile as onActivityResult would; without this
        // the profile rows keep their old text.
        shadowOf(account).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        return edit;
    }

    @Test
    public void profileFieldsAndSecondAccountAreSavedAndShown() throws Exception {
        SystemSettingActivity settings = openSettings();
        settings.findViewById(R.id.systemsetting_btn_userinfo).performClick();
        AccountInfoActivity account = open(settings, AccountInfoActivity.class);
        // The profile screen shows the name held for the demo user.
        assertEquals("Demo User", text(account, R.id.txt_name));

        // isFinishing shows the field screen closed itself after a successful save.
        assertTrue(editField(account, R.id.ly_phone, "13900000009", null).isFinishing());
        assertEquals(toast(R.string.save_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals("13900000009", text(account, R.id.txt_phoneno));
        // The change must reach the server, not just the screen.
        assertEquals("13900000009", serverUser("Telephone"));

        // Clears the phone save's toast so the next editField waits for a fresh one.
        ShadowToast.reset();
        // The second-account change also asks for the password, which is 123456 at this point, as
        // the password test confirms.
        editField(account, R.id.ly_account, "demo2", "123456");
        assertEquals(toast(R.string.save_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals("demo2", text(account, R.id.txt_account));
        assertEquals("demo2", serverUser("User_Second_Account"));
    }

    @Test
    public void accountPasswordChecksThenChangesOnServer() throws Exception {
        SystemSettingActivity settings = openSettings();
        settings.findViewById(R.id.systemsetting_btn_userinfo).performClick();
        AccountInfoActivity account = open(settings, AccountInfoActivity.class);
        // Checked in order: a wrong old password, an empty new one, a confirmation that differs,
        // and then a valid change.
        assertEquals(toast(R.string.password_not_match_old), changePassword(account, "111111", "654321", "654321"));
        assertEquals(toast(R.string.password_not_allow_empty), changePassword(account, "123456", "", ""));
        assertEquals(toast(R.string.password_not_match_new), changePassword(account, "123456", "654321", "654322"));
        assertEquals(toast(R.string.save_succeed), changePassword(account, "123456", "654321", "654321"));
        // A successful change also stores the new password locally under login_password.
        assertEquals("654321", prefs().getStringShared("login_password"));
        // A second change in one session must accept the password just set as the old one, so the
        // screen cannot keep checking against the value it started with.
        assertEquals(toast(R.string.save_succeed), changePassword(account, "654321", "111111", "111111")); // again, same session
        // The server ends up holding the last password set.
        assertEquals("111111", serverUser("Password"));

        // Logging out starts LoginActivity, which open asserts and builds.
        settings.findViewById(R.id.systemsetting_btn_logout).performClick();
        EditText field = (EditText) open(settings, LoginActivity.class).findViewById(R.id.login_edittext_password);
        field.setText("123456");
        // Sends the IME done action, so login is tried without a button click. The original
        // password is now refused.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.waitFor(() -> toast(R.string.account_or_password_wrong).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the password screen from the profile, types the three fields, saves; returns the toast. */
    private static String changePassword(AccountInfoActivity account, String old, String fresh, String confirm) {
        // Clears any earlier toast so the wait below ends only on this save's toast.
        ShadowToast.reset();
        account.findViewById(R.id.ly_password).performClick();
        // Unlike open, this does not assert which screen was started; a different target fails
        // later when the field ids are looked up.
        SetPasswordActivity password = Robolectric.buildActivity(SetPasswordActivity.class,
                shadowOf(account).getNextStartedActivityForResult().intent).setup().get();
        type(password, R.id.et_orgin_pas, old);
        type(password, R.id.et_new_pas, fresh);
        type(password, R.id.et_new_pas_confirm, confirm);
        password.getMainContentView().getFunctionButton().performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void languageRedrawsSettingsAndMapScreens() throws Exception {
        SystemSettingActivity settings = openSettings();
        // The default locale gives the English label.
        assertEquals("Account information", text(settings, R.id.systemsetting_btn_userinfo));
        ((Spinner) settings.findViewById(R.id.spiner_lanaguage)).setSelection(0);
        // The Settings screen redraws after the selection is handled, so the wait polls until the
        // label changes. Index 0 gives the Chinese labels.
        TestSupport.waitFor(() -> text(settings, R.id.systemsetting_btn_userinfo).equals("账户信息"));
        assertEquals(0, prefs().getIntShared("SystemLanguage"));
        // The Main screen, already built earlier, also redraws in the new language.
        assertEquals("拨打", text(main, R.id.txt_call));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ly_map_type).getVisibility());

        ((Spinner) settings.findViewById(R.id.spiner_lanaguage)).setSelection(1);
        TestSupport.waitFor(() -> text(settings, R.id.systemsetting_btn_userinfo).equals("Account information"));
        assertEquals(1, prefs().getIntShared("SystemLanguage"));
        assertEquals("Call", text(main, R.id.txt_call));
        assertEquals(View.GONE, settings.findViewById(R.id.ly_map_type).getVisibility());
    }

    @Test
    public void alarmPushTogglesPollingAndStoresEventTypes() throws Exception {
        SystemSettingActivity settings = openSettings();
        // With push on after login, AlarmInfoService is polled every 30000 ms.
        assertEquals(30000, pollingPeriod(AlarmInfoService.class));
        CheckBox push = (CheckBox) settings.findViewById(R.id.cb_ReceivedMessage);
        // Unchecking push cancels that alarm, stores false and hides the event-type selector;
        // checking it again brings back the same period.
        push.performClick();
        assertEquals(-1, pollingPeriod(AlarmInfoService.class));
        assertFalse(prefs().getBooleanShared("received_message"));
        assertEquals(View.GONE, settings.findViewById(R.id.rl_showEmergency_alarm_selector).getVisibility());
        push.performClick();
        assertEquals(30000, pollingPeriod(AlarmInfoService.class));

        settings.findViewById(R.id.rl_showEmergency_alarm_selector).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.layout_container);
        // Select-all is clicked twice before two single rows are picked. The saved result depends
        // only on those final picks.
        dialog.findViewById(R.id.cb_select_all).performClick();
        dialog.findViewById(R.id.cb_select_all).performClick();
        ((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
        ((ViewGroup) rows.getChildAt(2)).getChildAt(1).performClick();
        dialog.findViewById(R.id.command_btn_confirm).performClick();
        // The picks are saved under event_type_push_1 as one comma-separated string.
        assertEquals("1,112", prefs().getStringShared("event_type_push_1"));

        ((Spinner) settings.findViewById(R.id.spiner_lanaguage)).setSelection(0); // the dialog then lists the events in Chinese
        // Lets the language change settle before the selector is opened again.
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.rl_showEmergency_alarm_selector).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.command_btn_confirm).performClick();
        // Confirming without changes in Chinese keeps the same string, so the stored value does
        // not depend on the display language.
        assertEquals("1,112", prefs().getStringShared("event_type_push_1"));
    }

    @Test
    public void reverseGeocodingOffShowsLatLng() throws Exception {
        SystemSettingActivity settings = openSettings();
        ((CheckBox) settings.findViewById(R.id.cb_ReverseAddress)).performClick();
        assertFalse(prefs().getBooleanShared("reverse_address"));
        // A new Main built from the same login intent reads the setting at start. Its address must
        // then show as two decimal numbers joined by a comma, not a place name.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        TestSupport.waitFor(() -> text(again, R.id.txt_address).matches("22\\.\\d+,11\\d\\.\\d+"));
    }

    @Test
    public void refreshIntervalUsedWhenPollingRestarts() throws Exception {
        SystemSettingActivity settings = openSettings();
        ViewGroup choices = (ViewGroup) settings.findViewById(R.id.layout_inverval);
        // The fourth interval choice stores 60 and marks itself with a fully opaque background,
        // alpha 255.
        choices.getChildAt(3).performClick();
        assertEquals(60, prefs().getIntShared("search_interval"));
        assertEquals(255, choices.getChildAt(3).getBackground().getAlpha());
        // A screen-on broadcast restarts polling. The stored 60 then shows up as a
        // DeviceInfoService period of 60000 ms, which this waits for.
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestSupport.waitFor(() -> pollingPeriod(DeviceInfoService.class) == 60000);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void mapProviderRebuildsMapScreens() throws Exception {
        SystemSettingActivity settings = openSettings();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_map) instanceof BaiduMapFragment);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rl_showbaidu_offline_panel).getVisibility());
        ViewGroup maps = (ViewGroup) settings.findViewById(R.id.layout_maptype);
        // The first map choice stores TYPE_GOOGLE and hides the Baidu offline panel.
        maps.getChildAt(0).performClick();
        assertEquals(MeiMapType.TYPE_GOOGLE, prefs().getIntShared("map_type"));
        assertEquals(View.GONE, settings.findViewById(R.id.rl_showbaidu_offline_panel).getVisibility());
        ShadowLooper.idleMainLooper();
        // Main rebuilds its map fragment only when it comes back to the foreground, so the test
        // idles the looper and then takes Main through pause, stop, start and resume.
        mainController.pause().stop().start().resume();
        TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_map) instanceof GoogleMapFragment);

        // The second choice brings the offline panel back. The panel must open
        // BaiduOfflineActivity before Main is cycled again.
        maps.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rl_showbaidu_offline_panel).getVisibility());
        settings.findViewById(R.id.rl_showbaidu_offline_panel).performClick();
        open(settings, BaiduOfflineActivity.class);
        ShadowLooper.idleMainLooper();
        mainController.pause().stop().start().resume();
        TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_map) instanceof BaiduMapFragment);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void baiduOfflineMapsDownloadPauseUpdateRemove() throws Exception {
        SystemSettingActivity settings = openSettings();
        settings.findViewById(R.id.rl_showbaidu_offline_panel).performClick();
        BaiduOfflineActivity offline = open(settings, BaiduOfflineActivity.class);
        EditText search = (EditText) offline.findViewById(R.id.offlinemap_seachcity);
        search.setText("zhou");
        offline.findViewById(R.id.But_loadcity).performClick();
        // The search "zhou" matches no city, so a toast says so.
        assertEquals(toast(R.string.baidumap_msg_noseacrhcity), ShadowToast.getTextOfLatestToast());
        search.setText("Macau");
        offline.findViewById(R.id.But_loadcity).performClick();
        ShadowLooper.idleMainLooper();
        ((ListView) offline.findViewById(R.id.LV_baidumap_hotcity)).getChildAt(0).findViewById(R.id.offlineMap_list_load).performClick();
        assertEquals(toast(R.string.loading), ShadowToast.getTextOfLatestToast());
        ListView loaded = (ListView) offline.findViewById(R.id.LV_baidumap_loadedcity);
        // Advances simulated time by one second; download progress moves only as the looper clock
        // runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Beijing 20%", row(loaded, 1));

        View pause = loaded.getChildAt(1).findViewById(R.id.baidumap_lodedcity_pause);
        pause.performClick();
        assertEquals(toast(R.string.baidumap_pauseloading), ShadowToast.getTextOfLatestToast());
        offline.updateView(); // reloaded from the engine, as after a start or a removal
        View reused = loaded.getAdapter().getView(0, loaded.getAdapter().getView(1, null, loaded), loaded); // paused Beijing's row for Macau
        // The recycled row must show Macau's own pause label, not the state left by paused
        // Beijing.
        assertEquals(toast(R.string.baidumap_pause), text(reused, R.id.baidumap_lodedcity_pause));
        // After five more seconds Macau is complete, while paused Beijing stays at 20%.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("Macau 100%", row(loaded, 0));
        assertEquals("Beijing 20%", row(loaded, 1));
        // Clicking pause on a paused city resumes it, as the loading toast shows.
        pause.performClick();
        assertEquals(toast(R.string.loading), ShadowToast.getTextOfLatestToast());
        // Pause-all and download-all each report through their own toast. After download-all,
        // Beijing reaches 100%.
        offline.findViewById(R.id.SlidD_pauseAllcity).performClick();
        assertEquals(toast(R.string.baidumap_yetallpause), ShadowToast.getTextOfLatestToast());
        offline.findViewById(R.id.SlidD_downloadAllcity).performClick();
        assertEquals(toast(R.string.baidumap_yetallLoad), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("Beijing 100%", row(loaded, 1));
        ListView hot = (ListView) offline.findViewById(R.id.LV_baidumap_hotcity);
        reused = hot.getAdapter().getView(1, hot.getAdapter().getView(0, null, hot), hot); // downloaded Beijing's row for Shanghai
        // The load button in Shanghai's row must be enabled, even though the view came from the
        // row of a city already downloaded.
        assertTrue(reused.findViewById(R.id.offlineMap_list_load).isEnabled());

        // After newer data is published, the reopened offline screen marks the first loaded city
        // as out of date.
        MKOfflineMap.publishNewerData(8);
        settings.findViewById(R.id.rl_showbaidu_offline_panel).performClick();
        offline = open(settings, BaiduOfflineActivity.class);
        loaded = (ListView) offline.findViewById(R.id.LV_baidumap_loadedcity);
        ShadowLooper.idleMainLooper();
        TextView update = (TextView) loaded.getChildAt(0).findViewById(R.id.baidumap_lodedcity_update);
        assertEquals(toast(R.string.baidumap_cityfilenotnew), update.getText().toString());
        update.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The update restarts that city's download, so one second later its ratio is between 10%
        // and 90%.
        assertTrue(row(loaded, 0).matches("Macau [1-9]0%"));
        // Removing the second loaded city leaves one row. Delete-all then asks for confirmation:
        // button1 is the dialog's positive button, and it empties the list.
        loaded.getChildAt(1).findViewById(R.id.baidumap_lodedcity_remove).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, loaded.getCount());
        offline.findViewById(R.id.SlidD_delectAllcity).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, loaded.getCount());
    }

    @Test
    public void appUpdateCheckDownloadAndInstall() throws Exception {
        SystemSettingActivity settings = openSettings();
        settings.findViewById(R.id.systemsetting_btn_update).performClick();
        // With the default server data, the installed version is already the latest.
        TestSupport.waitFor(() -> toast(R.string.lastest_verison).equals(ShadowToast.getTextOfLatestToast()));

        Path seed = Files.createTempFile("seed", ".json");
        // Copies the default seed with the version raised from 1.0, code 1, to 2.0, code 2. The
        // replace needs that exact text; if it does not match, the seed is unchanged and the
        // update waits below never end.
        Files.write(seed, new String(Files.readAllBytes(Paths.get(StubServer.DEFAULT_SEED)), StandardCharsets.UTF_8)
                .replace("\"version\": \"1.0\", \"versionCode\": \"1\"", "\"version\": \"2.0\", \"versionCode\": \"2\"")
                .getBytes(StandardCharsets.UTF_8));
        // The property is set only while startServer runs and is cleared at once, so later starts
        // use the default seed.
        System.setProperty(StubServer.SEED_PROPERTY, seed.toString());
        TestSupport.startServer();
        System.clearProperty(StubServer.SEED_PROPERTY);
        // Keeps the current dialog so the wait can tell when a new one appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        settings.findViewById(R.id.systemsetting_btn_update).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(toast(R.string.check_update) + "--2.0", shadowOf(ask).getTitle().toString());
        // Declining the update stores version 2 as SKIP_VERSION.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, prefs().getIntShared("SKIP_VERSION"));

        // The update is saved under the external storage directory, so storage is marked mounted
        // first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        settings.findViewById(R.id.systemsetting_btn_update).performClick();
        // A manual check shows the update dialog again even though version 2 is stored as skipped.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-slot array lets the lambda hand the intent it found back to the test.
        Intent[] install = new Intent[1];
        TestSupport.waitFor(() -> (install[0] = shadowOf(settings).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File apk = new File(Environment.getExternalStorageDirectory(), "mei_update");
        assertEquals(apk.getPath(), install[0].getData().getPath());
        // The file saved on disk must be the version 2.0 package the server sent, and the install
        // intent must point at it.
        assertTrue(new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8).contains("version 2.0"));
        assertEquals("100%", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_progress)).getText().toString());

        main.getMainContentView().getFunctionButton().performClick();
        // A Settings screen opened after the update was found now shows txt_system_version, which
        // the settings test shows is gone at start.
        assertEquals(View.VISIBLE, open(main, SystemSettingActivity.class).findViewById(R.id.txt_system_version).getVisibility());

        // With the server stopped, a check reports that the server cannot be reached.
        TestSupport.stopServer();
        settings.findViewById(R.id.systemsetting_btn_update).performClick();
        TestSupport.waitFor(() -> toast(R.string.failed_connect_server).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void feedbackIsSentAndCleared() throws Exception {
        SystemSettingActivity settings = openSettings();
        settings.findViewById(R.id.systemsetting_btn_suggestion).performClick();
        SuggestionActivity suggestion = open(settings, SuggestionActivity.class);
        // Sending an empty suggestion is refused with a toast.
        suggestion.findViewById(R.id.btn_suggestiong).performClick();
        assertEquals(toast(R.string.suggestion_cannot_empty), ShadowToast.getTextOfLatestToast());

        EditText text = (EditText) suggestion.findViewById(R.id.et_suggestion);
        text.setText("Please add a dark map");
        ViewGroup options = (ViewGroup) suggestion.findViewById(R.id.linearlayout_options);
        ((ViewGroup) options.getChildAt(0)).getChildAt(0).performClick();
        ((ViewGroup) options.getChildAt(3)).getChildAt(0).performClick();
        suggestion.findViewById(R.id.btn_suggestiong).performClick();
        // Sending asks for confirmation first. After the thanks toast the text box is cleared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> toast(R.string.suggestion_thanks_for_feedback).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text.getText().toString());
        Map<?, ?> sent = (Map<?, ?>) server("messages").get(0);
        assertEquals("Please add a dark map", sent.get("message"));
        // The server keeps the message text and its messageType as strings.
        assertEquals("9", sent.get("messageType"));
    }

    @Test
    public void settingsScreenShowsVersionAndOpensItsScreens() throws Exception {
        SystemSettingActivity settings = openSettings();
        // Shows the version of the default seed.
        assertEquals("Version:1.0", text(settings, R.id.tv_setting_version));
        assertEquals(View.GONE, settings.findViewById(R.id.txt_system_version).getVisibility());
        assertFalse(settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))); // left to the system
        settings.findViewById(R.id.systemsetting_btn_device_manage).performClick();
        // The device-manage entry must open DeviceManagerActivity, which open asserts.
        open(settings, DeviceManagerActivity.class);
    }

    private static String row(ListView list, int index) {
        // getChildAt counts only rows already laid out, so callers idle the looper after a list
        // changes and before reading a row.
        View row = list.getChildAt(index);
        return text(row, R.id.baidumap_lodedcity_cityname) + " " + text(row, R.id.baidumap_lodedcity_ratio);
    }
}
