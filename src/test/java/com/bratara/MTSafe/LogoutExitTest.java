/*
 * Checks the ways a logged-in session ends: log out and exit from SystemSettingActivity, and Back
 * pressed twice on MainActivity. setUp builds MainActivity from a demo login and then
 * SystemSettingActivity, so both are alive in every test. The exit paths call System.exit, so
 * exitStatusOf installs a SecurityManager for the length of one action, records the status passed
 * to exit, refuses the exit by throwing, and then removes the manager.
 */
package com.bratara.MTSafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import com.bratara.MTSafe.common.SettingTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/** Leaving a session: log out or exit from the settings screen, or Back twice on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoutExitTest {
    private MainActivity main;
    private SystemSettingActivity settings;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        main = Robolectric.buildActivity(MainActivity.class, TestSupport.loginAsDemo()).setup().get();
        settings = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void logOutReturnsToLoginWithoutAutoLogin() {
        settings.findViewById(R.id.systemsetting_btn_logout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Logging out clears auto_login, so the login screen it returns to will not log in again
        // by itself.
        assertFalse(new SettingTools(RuntimeEnvironment.getApplication()).getBooleanShared("auto_login"));
    }

    @Test
    public void exitAfterConfirmAndBackTwiceOnMainEndTheApp() {
        settings.findViewById(R.id.systemsetting_btn_exit).performClick();
        // The exit runs only once the main looper is idled, so the idle is the action handed to
        // exitStatusOf.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, exitStatusOf(() -> shadowOf(Looper.getMainLooper()).idle()));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first Back only shows the toast; the second, sent right after, ends the app with
        // status 0.
        main.dispatchKeyEvent(back);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertEquals(0, exitStatusOf(() -> main.dispatchKeyEvent(back)));
    }

    /** Runs the action and returns the status it hands to System.exit, keeping this JVM alive. */
    private static int exitStatusOf(Runnable action) {
        // A one-element array so the anonymous class can write to it; -1 remains when the action
        // never calls exit.
        final int[] status = {-1};
        // checkPermission allows everything, including the later removal of this manager; only
        // exit is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing stops System.exit from ending the JVM; the exception unwinds out of
                // action.run() and is caught below.
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            // System.exit refused
        } finally {
            // The manager is removed even if the action fails, so no later test runs with exit
            // blocked.
            System.setSecurityManager(null);
        }
        return status[0];
    }
}
