/*
 * Drives the launch flow under Robolectric: each test starts the local StubServer through
 * TestSupport, builds SplashActivity, advances the main looper's virtual clock and reads which
 * activity was started next. The first-run test follows the splash into GuideActivity and clicks
 * through its last page to LoginActivity. The later-launch test writes the shared settings that
 * mark the app as already used, then checks automatic login with a good password, a wrong one, a
 * stopped server and no network. Settings persist between launches inside one test, so each step
 * starts from the state the previous step left.
 */
package com.bratara.MTSafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.bratara.MTSafe.common.SettingTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Launch: the splash screen routes to the guide, Login or Main; the guide ends on Login. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Writes the same shared settings the activities read, so a test can stage first_use,
     * auto_login and saved credentials before launching.
     */
    private final SettingTools settings = new SettingTools(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void firstRunShowsTheGuideThenLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("MTSafe 1.0", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
        // With nothing written to the settings, the guide intent is expected once exactly 3000 ms
        // of looper time have passed.
        Intent guide = after(splash, 3000);
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

        GuideActivity pages = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        ((ViewPager) pages.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Runs the main-thread work posted by the page change, so that page index 2 is current
        // before its start button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        pages.findViewById(R.id.iv_start_to_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(pages).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterLaunchesLogInAutomaticallyOrFallBackToLogin() {
        settings.setStringShared("system_version", "1.0");
        settings.setBooleanShared("first_use", false);
        // The stored version matches and first_use is false, so with auto_login unset the splash
        // opens Login without trying a login.
        assertEquals(LoginActivity.class, launch()); // auto_login off
        settings.setStringShared("login_username", "demo");
        settings.setStringShared("login_password", "123456");
        settings.setBooleanShared("auto_login", true);
        assertEquals(MainActivity.class, launch());
        // A successful automatic login leaves the user record on the application singleton, which
        // is read here.
        assertEquals("Demo User", SafeApplication.getInstance().getCurrentUserInfo().Name);

        settings.setStringShared("login_password", "wrong");
        assertEquals(LoginActivity.class, launch());
        assertEquals("Wrong account or password", ShadowToast.getTextOfLatestToast());
        // With the server gone the login request fails; the splash still ends on Login, and the
        // check below shows auto_login has been cleared.
        TestSupport.stopServer();
        assertEquals(LoginActivity.class, launch());
        assertFalse(settings.getBooleanShared("auto_login"));

        Context context = RuntimeEnvironment.getApplication();
        // With no active network, nothing is started within the first 100 ms but a toast appears;
        // Login follows by 2100 ms of looper time in total.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(after(splash, 100));
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), after(splash, 2000).getComponent().getClassName());
    }

    /** Starts the splash screen, lets its 100 ms timer run and waits for the screen it opens. */
    private static Class<?> launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        final Intent[] next = new Intent[1];
        // The intent is captured inside the condition because getNextStartedActivity removes it
        // from the queue; polling is needed because the login reply arrives from a worker thread.
        TestSupport.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        try {
            return Class.forName(next[0].getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A started class name that cannot be loaded becomes a test failure instead of a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * Advances the main looper's clock by millis, running every task due in that span, and returns
     * the next intent the activity started, or null if there is none.
     */
    private static Intent after(Activity activity, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(activity).getNextStartedActivity();
    }
}
