/*
 * Exercises two request paths against the local StubServer, which each test starts itself and
 * tearDown stops after every test. The alarm test asks RestfulWCFServiceAlarm for one tracker's
 * alarms of two types and waits for its callback. The POST test calls SendPostMessage.send
 * directly, expecting the reply body back as bytes and an IOException for a path the server does
 * not serve.
 */
package com.bratara.MTSafe.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bratara.MTSafe.TestSupport;
import com.bratara.MTSafe.datastructure.EnumAlarm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Date;

/** Alarm reads for one tracker, and the cell-position lookup's binary POST, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AlarmAndCellRequestTest {

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void alarmsByEventTypeAreOnlyTheRequestedTrackers() throws Exception {
        TestSupport.startServer();
        // The callback's value lands here and is polled by waitFor; the ok flag is ignored.
        String[] reply = new String[1];
        new RestfulWCFServiceAlarm().readAlarmByEventType("353000000000002", new Date(0), new Date(),
                new EnumAlarm[] { EnumAlarm.LowBattery, EnumAlarm.GeoFenceInAlarm }, (value, ok) -> reply[0] = value);
        TestSupport.waitFor(() -> reply[0] != null);
        assertTrue(reply[0], reply[0].contains("\"totalcount\":0")); // the seed's alarms are all Car 1's
    }

    @Test
    public void postReturnsTheWholeReplyAndThrowsOnAFailedOne() throws Exception {
        // startServer returns the port, so the base URL is built from it.
        String host = "http://127.0.0.1:" + TestSupport.startServer();
        // an unknown cell: 3 zero bytes and status 1
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 1 }, new SendPostMessage().send(host + "/glm/mmap", new byte[1]));
        try {
            new SendPostMessage().send(host + "/glm/none", new byte[1]); // 404
            fail();
        } catch (IOException expected) {
        }
    }
}
