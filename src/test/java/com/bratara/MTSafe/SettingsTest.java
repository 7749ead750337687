package com.bratara.MTSafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.widgets.LabelEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stubserver.StubServer;

/** Account and settings jobs, each started as a user would: login, Main's title right icon, Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    private SystemSettingActivity openSettings() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, TestSupport.loginAsDemo()).setup().get();
        main.getMainContentView().getFunctionButton().performClick();
        return open(main, SystemSettingActivity.class);
    }

    /** Builds the screen from the intent the opener started last. */
    private static <T extends Activity> T open(Activity opener, Class<T> screen) {
        Intent intent = shadowOf(opener).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((LabelEditText) screen.findViewById(id)).setContentText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String toast(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A field of the stand-in server's demo account. */
    private static String serverUser(String field) {
        List<?> users = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(StubServer.class, "store"), "users");
        return ReflectionHelpers.getField(users.get(0), field);
    }

    /** Taps a profile row, saves the value in the field screen and hands its result back. */
    private static UpdatedFieldActivity editField(AccountInfoActivity account, int row, String value, String password) {
        account.findViewById(row).performClick();
        ShadowActivity.IntentForResult request = shadowOf(account).getNextStartedActivityForResult();
        UpdatedFieldActivity edit = Robolectric.buildActivity(UpdatedFieldActivity.class, request.intent).setup().get();
        type(edit, R.id.et_field, value);
        if (password != null) {
            type(edit, R.id.et_field_pass, password);
        }
        edit.getMainContentView().getFunctionButton().performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        shadowOf(account).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        return edit;
    }

    @Test
    public void profileFieldsAndSecondAccountAreSavedAndShown() throws Exception {
        SystemSettingActivity settings = openSettings();
        settings.findViewById(R.id.systemsetting_btn_userinfo).performClick();
        AccountInfoActivity account = open(settings, AccountInfoActivity.class);
        assertEquals("Demo User", text(account, R.id.txt_name));

        assertTrue(editField(account, R.id.ly_phone, "13900000009", null).isFinishing());
        assertEquals(toast(R.string.save_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals("13900000009", text(account, R.id.txt_phoneno));
        assertEquals("13900000009", serverUser("Telephone"));

        ShadowToast.reset();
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
        account.findViewById(R.id.ly_password).performClick();
        SetPasswordActivity password = Robolectric.buildActivity(SetPasswordActivity.class,
                shadowOf(account).getNextStartedActivityForResult().intent).setup().get();
        String[][] cases = {{"111111", "654321", "654321"}, {"123456", "", ""}, {"123456", "654321", "654322"}};
        int[] refusals = {R.string.password_not_match_old, R.string.password_not_allow_empty, R.string.password_not_match_new};
        for (int i = 0; i < cases.length; i++) {
            type(password, R.id.et_orgin_pas, cases[i][0]);
            type(password, R.id.et_new_pas, cases[i][1]);
            type(password, R.id.et_new_pas_confirm, cases[i][2]);
            password.getMainContentView().getFunctionButton().performClick();
            assertEquals(toast(refusals[i]), ShadowToast.getTextOfLatestToast());
        }
        type(password, R.id.et_new_pas_confirm, "654321");
        password.getMainContentView().getFunctionButton().performClick();
        TestSupport.waitFor(password::isFinishing);
        assertEquals(toast(R.string.save_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals("654321", new SettingTools(password).getStringShared("login_password"));

        settings.findViewById(R.id.systemsetting_btn_logout).performClick();
        LoginActivity login = open(settings, LoginActivity.class);
        EditText field = (EditText) login.findViewById(R.id.login_edittext_password);
        field.setText("123456");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.waitFor(() -> toast(R.string.account_or_password_wrong).equals(ShadowToast.getTextOfLatestToast()));
    }
}
