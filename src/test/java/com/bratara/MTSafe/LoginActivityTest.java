/*
 * Drives LoginActivity against the server that TestSupport starts: the login checks, password
 * recovery by e-mail, the server region chosen in the options menu, and the saved-account screen
 * it opens. settings reads the shared preferences that the activity writes, such as auto_login,
 * login_password and server_host. Server replies arrive asynchronously, so results are awaited
 * with TestSupport.waitFor on a toast or a started activity. type() fills the two fields and
 * optionsMenu() rebuilds the menu, so its checked items always reflect the current settings.
 */
package com.bratara.MTSafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.bratara.MTSafe.api.RemoteInfo;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.database.DBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The login screen: log in, password by e-mail, server region and the saved accounts behind its options menu. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final SettingTools settings = new SettingTools(RuntimeEnvironment.getApplication());
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // Runs before the activity is built, so the database the saved-account screens read
        // already exists.
        new DBHelper(RuntimeEnvironment.getApplication()).createDataBase();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void logInChecksTheFieldsThenOpensMain() {
        // Empty fields are rejected locally: the toast appears right after idling, and no progress
        // dialog is shown.
        type("", "");
        login.findViewById(R.id.login_button_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wrong account or password", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog()); // no request, so no progress dialog
        // The next expected toast has the same text, so without this reset the following waitFor
        // would pass at once on the old toast.
        ShadowToast.reset();
        type("demo", "654321");
        login.findViewById(R.id.login_button_login).performClick();
        // A wrong password reaches the server and comes back with the same message as the empty
        // fields.
        TestSupport.waitFor(() -> "Wrong account or password".equals(ShadowToast.getTextOfLatestToast()));
        type("demo", "123456");
        login.findViewById(R.id.login_button_login).performClick();
        // peek leaves the intent in place, so the getNextStartedActivity call that follows still
        // finds it.
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // A successful login stores auto_login and the password and loads the demo account's three
        // trackers.
        assertTrue(settings.getBooleanShared("auto_login"));
        assertEquals("123456", settings.getStringShared("login_password"));
        assertEquals(3, SafeApplication.getInstance().getAllTrackers().size());

        // The fields still hold demo / 123456, so the only change is the server being gone, which
        // gives the no-response toast.
        TestSupport.stopServer();
        login.findViewById(R.id.login_button_login).performClick();
        TestSupport.waitFor(() -> "The server does not respond".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void findPasswordByEmail() {
        login.findViewById(R.id.login_btn_findpwd).performClick();
        // The empty-account check is made without a request, so no wait is needed here.
        assertEquals("Account cannot be empty", ShadowToast.getTextOfLatestToast());
        type("demo", "");
        login.findViewById(R.id.login_btn_findpwd).performClick();
        TestSupport.waitFor(() -> "The password has been sent to your e-mail".equals(ShadowToast.getTextOfLatestToast()));
        // An unknown account makes the server refuse the recovery.
        type("nobody", "");
        login.findViewById(R.id.login_btn_findpwd).performClick();
        TestSupport.waitFor(() -> "Password recovery failed".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void serverRegionFromTheOptionsMenu() {
        Menu menu = optionsMenu();
        // With no server_host saved, the item at Menu.FIRST + 3 is checked; it maps to
        // RemoteInfo.serverCn, as the last step shows.
        assertTrue(menu.findItem(Menu.FIRST + 3).isChecked());
        // Picking the region stores it in server_host and switches RemoteInfo.mServiceUri at once.
        login.onOptionsItemSelected(menu.findItem(Menu.FIRST + 2));
        assertEquals(RemoteInfo.serverUsa, settings.getStringShared("server_host"));
        assertEquals(RemoteInfo.serverUsa, RemoteInfo.mServiceUri);
        // Rebuilding the menu shows that the checked state follows the saved choice, with only one
        // region checked.
        menu = optionsMenu();
        assertTrue(menu.findItem(Menu.FIRST + 2).isChecked());
        assertFalse(menu.findItem(Menu.FIRST + 3).isChecked());
        // Switching back leaves mServiceUri on serverCn again.
        login.onOptionsItemSelected(menu.findItem(Menu.FIRST + 3));
        assertEquals(RemoteInfo.serverCn, RemoteInfo.mServiceUri);
    }

    @Test
    public void savedAccountsAreAddedEditedDeletedAndPicked() {
        // Menu.FIRST is the Accounts item; selecting it starts AccountManagementActivity, and the
        // test builds that screen from the recorded intent.
        MenuItem item = optionsMenu().findItem(Menu.FIRST);
        assertEquals("Accounts", item.getTitle());
        login.onOptionsItemSelected(item);
        Intent opened = shadowOf(login).getNextStartedActivity();
        AccountManagementActivity accounts = Robolectric.buildActivity(AccountManagementActivity.class, opened).setup().get();
        ListView list = (ListView) accounts.findViewById(R.id.accountManage_listview_content);
        int before = list.getCount();

        accounts.findViewById(R.id.accountManage_button_add).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_EditText_Account)).setText("saved7");
        ((EditText) dialog.findViewById(R.id.dialog_EidtText_Password)).setText("pw1");
        // The positive button saves the account; idling runs the posted work before the toast is
        // read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        int row = before; // the new account is the last row
        assertEquals("saved7", list.getAdapter().getItem(row));

        // The edit button acts on the ticked row, so the row is ticked first.
        tick(list, row);
        accounts.findViewById(R.id.accountManage_button_edite).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText password = (EditText) dialog.findViewById(R.id.dialog_EidtText_Password);
        // The edit dialog opens already filled with the stored password.
        assertEquals("pw1", password.getText().toString());
        password.setText("pw2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A row click picks the account: the login screen's fields receive the account and its
        // edited password.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("saved7", ((TextView) login.findViewById(R.id.login_edittext_account)).getText().toString());
        assertEquals("pw2", ((TextView) login.findViewById(R.id.login_edittext_password)).getText().toString());

        // The row is ticked again before deleting it.
        tick(list, row);
        accounts.findViewById(R.id.accountManage_button_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the delete is confirmed, the list is back to its size before the add.
        assertEquals(before, list.getCount());

        Intent pick = new Intent(AccountManagementActivity.ACTION); // a login screen that closes takes its receiver along
        // The same receiver-count check as for the map screens, here for the account-pick action.
        int listening = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(pick).size();
        Robolectric.buildActivity(LoginActivity.class).setup().pause().resume().destroy();
        assertEquals(listening, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(pick).size());
    }

    /** Ticks the row's check box. */
    private static void tick(ListView list, int row) {
        list.getAdapter().getView(row, null, list).findViewById(R.id.list_select).performClick();
    }

    /** The options menu as Android builds it for the Menu key. */
    private Menu optionsMenu() {
        // MenuBuilder gives a real Menu to pass to onCreateOptionsMenu without opening it; a new
        // one is built on each call.
        Menu menu = new MenuBuilder(login);
        login.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Fills both fields; passing an empty string leaves a field blank, which the login and
     * password-recovery checks reject.
     */
    private void type(String account, String password) {
        shadowOf(login).setCurrentFocus(login.findViewById(R.id.login_edittext_account)); // the field typed in
        ((EditText) login.findViewById(R.id.login_edittext_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_edittext_password)).setText(password);
    }
}
