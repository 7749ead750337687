/*
 * Hosts one GoogleMapFragment and two BaiduMapFragments, each in its own FragmentActivity and none
 * given a load listener; the test passes if nothing throws.
 */
package com.bratara.MTSafe.widgets.MapFragment;

import android.support.v4.app.FragmentActivity;

import com.bratara.MTSafe.SafeApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The Baidu and Google map fragments, hosted without a load listener. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    @Test
    public void mapsLoadWithoutListener() {
        // The map engine is set up before any fragment is created.
        SafeApplication.getInstance().initEngineManager(RuntimeEnvironment.getApplication());
        host(new GoogleMapFragment(), Robolectric.buildActivity(FragmentActivity.class).create());
        host(new BaiduMapFragment(), Robolectric.buildActivity(FragmentActivity.class).create());
        // setup() has already created, started, resumed and shown this screen, so the fragment is
        // added to a running activity.
        host(new BaiduMapFragment(), Robolectric.buildActivity(FragmentActivity.class).setup()); // added once resumed
    }

    /** Adds the fragment as the screen's content, brings the screen up, and lets the map load. */
    private static void host(BaseFragment map, ActivityController<FragmentActivity> screen) {
        // commit() only schedules the transaction; it runs during the lifecycle steps or the
        // looper idle that follow.
        screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, map).commit();
        screen.start().resume().visible();
        ShadowLooper.idleMainLooper();
    }
}
