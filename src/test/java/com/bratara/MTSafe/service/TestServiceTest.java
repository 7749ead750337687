/*
 * Creates TestService, lets real time pass beyond its first tick and checks that the main looper
 * has nothing left to run, then destroys the service and checks that no receiver for
 * ACTION_BATTERY_CHANGED remains.
 */
package com.bratara.MTSafe.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The LED blink service: its 1 s ticks, and what it holds until it is stopped. */
@RunWith(RobolectricTestRunner.class)
public class TestServiceTest {

    @Test
    public void ticksLeaveTheMainThreadFreeAndStopWithTheService() throws Exception {
        // buildService(...).create() runs onCreate only; no start command is delivered.
        ServiceController<TestService> service = Robolectric.buildService(TestService.class).create();
        // Running whatever onCreate posted means only work that arrives later could leave the main
        // looper busy.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2000); // the first tick comes after 1.5 s
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle()); // no blink with its 300 ms sleep waits for the main thread
        service.destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
    }
}
