/*
 * Checks DateTools.addMonth and DateTools.ToGMTTime.
 */
package com.bratara.MTSafe.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Date;
import java.util.TimeZone;

/** Month steps and GMT-to-local times as DateTools works them out. */
public class DateToolsTest {

    @Test
    public void addMonthAndGmtToLocalTimeGoForward() {
        // Date's deprecated constructor counts years from 1900 and months from 0; the expected
        // value has no time of day, so addMonth must also drop the 10:30.
        assertEquals(new Date(124, 1, 15), DateTools.addMonth(new Date(124, 0, 15, 10, 30), 1));
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
            assertEquals(8 * 3600000L, DateTools.ToGMTTime(new Date(0)).getTime());
        } finally {
            // The default zone is JVM-wide, so it is put back even when the assert fails.
            TimeZone.setDefault(zone);
        }
    }
}
