/*
 * Feeds two malformed cell ids to BaseIDToLocation.getGSMLocationInfo and checks that each one
 * still comes back through afterLoadGSMInfo as a GSMLocationInfo whose isValid() is false.
 */
package com.bratara.MTSafe.common;

import static org.junit.Assert.assertFalse;

import com.bratara.MTSafe.TestSupport;
import com.bratara.MTSafe.datastructure.GSMLocationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cell ids that the position lookup cannot read. */
@RunWith(RobolectricTestRunner.class)
public class BaseIDToLocationTest {

    @Test
    public void malformedCellIdGivesAnInvalidResult() {
        // The first id has only two '|'-separated fields; the second has four, with a non-numeric
        // third field.
        for (String baseId : new String[] {"460|0", "460|0|ZZ|1"}) {
            GSMLocationInfo[] got = new GSMLocationInfo[1];
            new BaseIDToLocation().getGSMLocationInfo(baseId, "", new BaseIDToLocation.CallBackListener() {
                public void afterLoadGSMInfo(GSMLocationInfo info) {
                    got[0] = info;
                }

                public void afterLoadGSMInfoWithViewList(GSMLocationInfo info, Object obj) {
                }
            });
            // The condition holds only once the callback has stored an info, so the isValid()
            // check below never dereferences null.
            TestSupport.waitFor(() -> got[0] != null);
            assertFalse(got[0].isValid());
        }
    }
}
