/*
 * Delivers a two-part SMS_RECEIVED broadcast built from hand-made PDUs and checks that an
 * SMSTool's listener gets the joined text. The SMSTool is never kept or called after construction,
 * so constructing it has to be enough to start listening.
 */
package com.bratara.MTSafe.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HexFormat;

/** SMS replies from a tracker as the phone hands them over. */
@RunWith(RobolectricTestRunner.class)
public class SMSToolTest {

    @Test
    public void replyInTwoPartsReachesTheListenerWhole() {
        Application app = RuntimeEnvironment.getApplication();
        String[] got = new String[1];
        new SMSTool(app, new SMSTool.OnSMSListeners() {
            public void onSucceedReceivedSMS() {
            }

            public void onFailedReceivedSMS() {
            }

            public void onSucceedReceivedSMSAndCallback(String message, String imei) {
                got[0] = message;
            }
        });
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {part(1, "353000000000001,now,"), part(2, "22.6,114.1")}));
        // The broadcast is only queued; idling the main looper runs the receiver before the
        // assert.
        ShadowLooper.idleMainLooper();
        assertEquals("353000000000001,now,22.6,114.1", got[0]);
    }

    /** Part seq of a two-part SMS-DELIVER PDU from +27838890001: a concatenation header, then UCS2 text. */
    private static byte[] part(int seq, String text) {
        // The first %02X is the user-data length in octets: six for the concatenation header plus
        // two per UCS2 character, so "22.6,114.1" gives 6 + 20 = 26, written 1A.
        StringBuilder hex = new StringBuilder(String.format("00440B917238880900F1000899309251619580%02X0500032A02%02X",
                6 + 2 * text.length(), seq));
        for (char c : text.toCharArray()) {
            // Each character becomes four hex digits, two octets high byte first, so ',' gives
            // 002C.
            hex.append(String.format("%04X", (int) c));
        }
        return HexFormat.of().parseHex(hex);
    }
}
