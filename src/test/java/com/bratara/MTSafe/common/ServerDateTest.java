/*
 * Writes a Condition with getDateSerialerGson and reads it back with getCommonGson after
 * filterDateTimeFormatFromAspnet; getResultInfo is checked on bad, null and valid result text.
 */
package com.bratara.MTSafe.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratara.MTSafe.datastructure.Condition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** Server dates and results as the app's Utility reads and writes them. */
@RunWith(RobolectricTestRunner.class)
public class ServerDateTest {

    @Test
    public void dateWrittenForTheServerReadsBackAsTheSameInstant() {
        Condition sent = new Condition();
        sent.FromTime = new Date(1700000000000L);
        // A negative value, one day before the epoch, checks that the sign survives writing and
        // reading.
        sent.ToTime = new Date(-86400000L);
        String json = Utility.getDateSerialerGson().toJson(sent);
        // Only the start of the date form is pinned, so whatever follows the milliseconds is left
        // open; the JSON is the failure message.
        assertTrue(json, json.contains("\"/Date(1700000000000"));

        // as written, and as a WCF server writes it ("\/Date(...)\/")
        for (String text : new String[]{json, json.replace("/", "\\/")}) {
            Condition read = Utility.getCommonGson().fromJson(Utility.filterDateTimeFormatFromAspnet(text), Condition.class);
            assertEquals(1700000000000L, read.FromTime.getTime());
            assertEquals(-86400000L, read.ToTime.getTime());
        }
    }

    @Test
    public void badResultTextGivesStateFalse() {
        // Each result is dereferenced, so getResultInfo must return an object, not null or an
        // exception, both for text that is not JSON and for null.
        assertFalse(Utility.getResultInfo("BAD").state);
        assertFalse(Utility.getResultInfo(null).state);
        assertTrue(Utility.getResultInfo("{\"state\":true,\"message\":\"\",\"value\":\"1\"}").state);
    }
}
