/*
 * Asks CircleIconTools.initDeviceIcon for the icon of a tracker with an empty IMEI and checks that
 * its callback receives a non-null bitmap.
 */
package com.bratara.MTSafe.common;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The icon shown for a tracker without a picture of its own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the picture for real
public class CircleIconToolsTest {

    @Test
    public void emptyImeiGetsTheDefaultIcon() {
        Bitmap[] got = new Bitmap[1];
        // got[0] is checked straight after the call with no waiting, so the callback has to run
        // before initDeviceIcon returns.
        new CircleIconTools().initDeviceIcon("", RuntimeEnvironment.getApplication(), 60, 60, (bitmap, imei) -> got[0] = bitmap);
        assertNotNull(got[0]);
    }
}
