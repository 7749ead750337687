/*
 * Exercises CommandOptionActivity, SettingAuthNumberActivity and CommandTools against the server
 * that is started for each test. The batch test ticks trackers in the drawer list, fills the
 * option dialogs opened from the grid and reads each tracker's reply from its row. The auth-number
 * tests check length validation, the progress dialog after a network failure, the save broadcast,
 * and that a fresh parameter overview shows the saved numbers. The last test drives CommandTools
 * directly to see which trackers each of two quick batches polls.
 */
package com.bratara.MTSafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratara.MTSafe.common.CommandTools;
import com.bratara.MTSafe.datastructure.CommandInfo;
import com.bratara.MTSafe.datastructure.CommandStateInfo;
import com.bratara.MTSafe.widgets.CommonLinearLayout;
import com.bratara.MTSafe.widgets.LabelEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;


/** The two command screens the host starts by intent: batch commands and the authorised numbers. */
@RunWith(RobolectricTestRunner.class)
public class CommandScreensTest {

    /**
     * IMEIs of the demo account's three trackers. Commands to CAR2 come back with the offline
     * state.
     */
    private static final String CAR1 = "353000000000001";
    private static final String CAR2 = "353000000000002";
    private static final String BIKE = "353000000000003";

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** The drawer list's row for that tracker, after the list has been laid out again. */
    private static View row(ListView list, String imei) {
        // The main looper is idled so that the list lays out its changed rows. Only child views
        // that are on screen are searched, which is why the batch test asks for a tall screen.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.commanditem_imei)).getText().toString().equals(imei)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + imei);
    }

    private static String response(ListView list, String imei) {
        return ((TextView) row(list, imei).findViewById(R.id.commanditem_response)).getText().toString();
    }

    private static Dialog option(GridView grid, int position) {
        // The grid cell's position is passed as both the position and the id. The dialog that the
        // option opened is returned as the latest dialog.
        grid.performItemClick(grid.getChildAt(position), position, position);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone-sized screen, so the drawer list has room for every tracker
    public void batchCommandsGoToTickedTrackersAndRepliesShowInTheList() throws Exception {
        TestSupport.loginAsDemo();
        CommandOptionActivity screen = Robolectric.buildActivity(CommandOptionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommandOptionActivity.class).putExtra("ImeiNo", CAR1)).setup().visible().get();
        GridView grid = screen.findViewById(R.id.gv_commandoptions);
        ListView list = screen.findViewById(R.id.command_lv_carlist);
        row(list, CAR2).findViewById(R.id.commanditem_select).performClick(); // Car 1 came ticked; tick Car 2 (offline)

        Dialog speed = option(grid, 0);
        LabelEditText kmh = speed.findViewById(R.id.command_et_speed);
        // 300 is rejected, and the toast gives 255 as the maximum speed.
        kmh.setContentText("300");
        speed.findViewById(R.id.command_btn_confirm).performClick();
        assertEquals(screen.getString(R.string.max_value_tips) + 255, ShadowToast.getTextOfLatestToast());
        option(grid, 0);
        kmh.setContentText("80");
        speed.findViewById(R.id.command_btn_confirm).performClick(); // B07 "80" to both
        // The test waits for Car 1's reply. Car 2 is already marked offline instead of being sent
        // to.
        TestSupport.waitFor(() -> screen.getString(R.string.response_succeed).equals(response(list, CAR1)));
        assertEquals(screen.getString(R.string.response_state_offline), response(list, CAR2));

        Dialog fence = option(grid, 2);
        fence.findViewById(R.id.command_btn_confirm).performClick(); // empty fields: the radius is asked for first
        assertEquals(screen.getString(R.string.invalid_radius_input), ShadowToast.getTextOfLatestToast());
        ((LabelEditText) fence.findViewById(R.id.command_et_radius)).setContentText("200");
        ((LabelEditText) fence.findViewById(R.id.command_et_lat)).setContentText("95");
        ((LabelEditText) fence.findViewById(R.id.command_et_lng)).setContentText("114");
        // Radius 200 passes, but 95 is outside the range of latitudes, so the latitude check stops
        // the save.
        fence.findViewById(R.id.command_btn_confirm).performClick();
        assertEquals(screen.getString(R.string.invalid_lat_input), ShadowToast.getTextOfLatestToast());

        option(grid, 4); // A10 locate: Car 1's row shows its address
        // The row has passed both the sending and the succeed texts, so it now holds the located
        // address.
        TestSupport.waitFor(() -> !response(list, CAR1).equals(screen.getString(R.string.response_sending))
                && !response(list, CAR1).equals(screen.getString(R.string.response_succeed)));
        assertEquals(screen.getString(R.string.response_state_offline), response(list, CAR2));
    }

    @Test
    public void languageChangeListsEachTrackerOnce() throws Exception {
        TestSupport.loginAsDemo();
        // The screen is started with no extras.
        CommandOptionActivity screen = Robolectric.buildActivity(CommandOptionActivity.class).setup().get();
        screen.changeLanguageListener.afterChangeLanguage();
        // After the language rebuild the list still has exactly the account's three trackers, not
        // a second copy of them.
        assertEquals(3, ((ListView) screen.findViewById(R.id.command_lv_carlist)).getAdapter().getCount());
    }

    @Test
    public void authNumbersWithoutNetworkEndTheProgress() throws Exception {
        TestSupport.loginAsDemo();
        // The three empty strings fill the screen's three number fields.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SettingAuthNumberActivity.class)
                .putExtra("imei", CAR1).putExtra("selectedImei", CAR1).putExtra("authNumberArray", new String[] {"", "", ""});
        SettingAuthNumberActivity screen = Robolectric.buildActivity(SettingAuthNumberActivity.class, start).setup().get();
        // The server stops after the screen is built, so the save fails on the network.
        TestSupport.stopServer();
        ((CommonLinearLayout) screen.findViewById(R.id.common_layout)).getFunctionButton().performClick();
        TestSupport.waitFor(() -> screen.getString(R.string.network_wrong).equals(ShadowToast.getTextOfLatestToast()));
        // The failure must also dismiss the progress dialog that the save opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void authNumbersScreenSendsThreeNumbers() throws Exception {
        TestSupport.loginAsDemo();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SettingAuthNumberActivity.class)
                .putExtra("imei", CAR1).putExtra("selectedImei", CAR1).putExtra("authNumberArray", new String[] {"", "", ""});
        SettingAuthNumberActivity screen = Robolectric.buildActivity(SettingAuthNumberActivity.class, start).setup().get();
        LabelEditText number1 = screen.findViewById(R.id.let_number1);
        // A 17-digit number goes past the 16-character limit that the toast reports.
        number1.setContentText("12345678901234567");
        View save = ((CommonLinearLayout) screen.findViewById(R.id.common_layout)).getFunctionButton();
        save.performClick();
        assertEquals(screen.getString(R.string.max_value_length_tips) + ":16", ShadowToast.getTextOfLatestToast());

        number1.setContentText("13800138000");
        ((LabelEditText) screen.findViewById(R.id.let_number3)).setContentText("13900139000");
        save.performClick(); // A71 "13800138000,,13900139000"
        // The screen finishes only after the server has answered the save.
        TestSupport.waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.save_succeed), ShadowToast.getTextOfLatestToast());
        // The first broadcast the application sent carries the screen's ACTION constant.
        assertEquals(SettingAuthNumberActivity.ACTION,
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // A fresh login's parameter overview shows the numbers the server now holds.
        DeviceParamActiviy param = DeviceParamTest.openOverview();
        assertEquals("13800138000", ((TextView) param.findViewById(R.id.tv_auth_number_1)).getText().toString());
        // An empty slot is shown as the no_set text, not as a blank.
        assertEquals(param.getString(R.string.no_set), ((TextView) param.findViewById(R.id.tv_auth_number_2)).getText().toString());
        assertEquals("13900139000", ((TextView) param.findViewById(R.id.tv_auth_number_3)).getText().toString());
    }

    @Test
    public void batchesSentInARowEachPollOnlyTheirOnlineTrackers() throws Exception {
        TestSupport.loginAsDemo();
        // Each reply is recorded as "imei:status". Status 1 is what the wait below expects for the
        // online trackers.
        List<String> polled = new ArrayList<>();
        // Only returnResponseResult records anything. The other callbacks are left empty.
        CommandTools tools = new CommandTools(new CommandTools.CallBackListener() {
            public void returnOfflineDevices(String[] imeis) {
            }

            public void returnResponseResult(List<CommandStateInfo> results) {
                results.forEach(result -> polled.add(result.Imei + ":" + result.Status));
            }

            public void noConnectionToNetWork() {
            }

            public void noPermissionToSendCommand(String[] imeis) {
            }
        });
        tools.doMultipleCommands(List.of(new CommandInfo(CAR1, "B07", "80", "1033"), new CommandInfo(CAR2, "B07", "80", "1033")));
        // The second batch starts straight after the first, so both batches poll for replies at
        // the same time.
        tools.doMultipleCommands(List.of(new CommandInfo(BIKE, "B07", "80", "1033")));
        TestSupport.waitFor(() -> polled.contains(CAR1 + ":1") && polled.contains(BIKE + ":1"));
        // Car 2 is offline and must never appear in any batch's poll results. On failure the
        // message shows the whole list.
        assertFalse(polled.toString(), polled.stream().anyMatch(result -> result.startsWith(CAR2)));
    }
}
