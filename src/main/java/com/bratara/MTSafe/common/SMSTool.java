/*
 * Sends SMS commands through the default SmsManager and reports results to an OnSMSListeners
 * callback. The constructor registers an inner receiver for the send-status action and for
 * incoming messages, so release must be called once the tool is no longer used. Each send stores
 * the IMEI it was given, and any later incoming text is handed to the listener together with that
 * stored value.
 */
package com.bratara.MTSafe.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.bratara.MTSafe.R;

public class SMSTool {

    public static String SMS_SEND_ACTIOIN = "SMS_SEND_ACTIOIN";
    public static String SMS_DELIVERED_ACTION = "SMS_DELIVERED_ACTION";

    private OnSMSListeners mLinteners;
    private Context mContext;

    private SmsManager sms = SmsManager.getDefault();

    /**
     * Holds the last IMEI passed to a send that got past the checks; it is null until then and is
     * overwritten by each send.
     */
    private String mImei;

    private MyServiceReceiver mReceiver = new MyServiceReceiver();

    public SMSTool(Context context, OnSMSListeners linteners) {
        this.mContext = context;
        this.mLinteners = linteners;
        IntentFilter mFilter01 = new IntentFilter(SMS_SEND_ACTIOIN);
        mFilter01.addAction(SMS_SEND_ACTIOIN);
        mFilter01.addAction("android.provider.Telephony.SMS_RECEIVED");
        mFilter01.addAction("android.provider.Telephony.SMS_DELIVER");
        context.registerReceiver(mReceiver, mFilter01);
    }

    /**
     * Unregisters the receiver; the owner calls it when it is destroyed or builds a new tool.
     */
    public void release() {
        mContext.unregisterReceiver(mReceiver);
    }

    public void sendMessage(String phoneNo, String message, String imei) {

        // phoneNo must not be null. An empty number, or a SIM that is not ready, only shows a
        // toast: nothing is sent and no listener is called.
        if (phoneNo.equals("")) {
            MessageTools.showToastTextShort(R.string.no_device_no, mContext);
            return;
        }

        TelephonyManager mTelephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (mTelephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            MessageTools.showToastTextShort(R.string.no_sim_card, mContext);
            return;
        }
        mImei = imei;

        Bundle b = new Bundle();

        b.putString("message", message);
        Intent itSend = new Intent(SMS_SEND_ACTIOIN);
        itSend.putExtras(b);
        // Using the current time as request code keeps each send's PendingIntent apart, so
        // FLAG_UPDATE_CURRENT does not replace the extras of one that is still waiting; the sent
        // and delivered intents differ by action.
        PendingIntent mSendPI = PendingIntent.getBroadcast(mContext.getApplicationContext(),
                (int) System.currentTimeMillis(), itSend, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent itDeliver = new Intent(SMS_DELIVERED_ACTION);
        itDeliver.putExtras(b);
        PendingIntent mDeliverPI =
                PendingIntent.getBroadcast(mContext.getApplicationContext(),
                        (int) System.currentTimeMillis(), itDeliver,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        sms.sendTextMessage(phoneNo, null, message, mSendPI, mDeliverPI);
    }

    /**
     * onSucceedReceivedSMS and onFailedReceivedSMS report the send-status broadcast;
     * onSucceedReceivedSMSAndCallback receives an incoming text together with the stored IMEI.
     */
    public interface OnSMSListeners {
        public void onSucceedReceivedSMS();

        public void onFailedReceivedSMS();

        public void onSucceedReceivedSMSAndCallback(String message, String imei);
    }

    public class MyServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // For the send-status broadcast the result code carries SmsManager's outcome:
            // RESULT_OK is success, and every other code counts as failure.
            int code = getResultCode();
            String action = intent.getAction();
            // Incoming texts are handled first and return, so their result code is never read as a
            // send status.
            if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
                String returnMessage = "";
                SmsMessage[] messages = getMessagesFromIntent(intent);
                // A long reply arrives in several parts, joined here in order.
                for (SmsMessage message : messages) {
                    returnMessage += message.getMessageBody();
                }
                // The listener may be null, so each call to it is guarded.
                if (mLinteners != null) {
                    mLinteners.onSucceedReceivedSMSAndCallback(returnMessage, mImei);
                }
                return;
            }
            try {

                switch (code) {
                    case Activity.RESULT_OK:
                        if (mLinteners != null) {
                            mLinteners.onSucceedReceivedSMS();
                        }
                        MessageTools.showToastTextShort(R.string.sms_send_succeed, mContext);
                        break;
                    default:
                        MessageTools.showToastTextShort(R.string.sms_send_failed, mContext);
                        if (mLinteners != null) {
                            mLinteners.onFailedReceivedSMS();
                        }
                        break;
                }
            } catch (Exception e) {
                e.getStackTrace();
            }

        }

    }


    /**
     * The "pdus" extra holds one byte array per part of a message; without it, messages is null
     * and reading its length throws.
     */
    public final SmsMessage[] getMessagesFromIntent(Intent intent) {
        Object[] messages = (Object[]) intent.getSerializableExtra("pdus");
        byte[][] pduObjs = new byte[messages.length][];
        for (int i = 0; i < messages.length; i++) {
            pduObjs[i] = (byte[]) messages[i];
        }
        byte[][] pdus = new byte[pduObjs.length][];
        int pduCount = pdus.length;
        SmsMessage[] msgs = new SmsMessage[pduCount];
        for (int i = 0; i < pduCount; i++) {
            pdus[i] = pduObjs[i];
            // Each PDU is parsed on its own, in the order the intent lists them.
            msgs[i] = SmsMessage.createFromPdu(pdus[i]);
        }
        return msgs;
    }

}
