/*
 * On any broadcast it receives, restarts the alarm polling service unless the "received_message"
 * setting is false; a missing setting counts as true. Any exception is caught and shown as a short
 * toast.
 */
package com.bratara.MTSafe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratara.MTSafe.common.MessageTools;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.service.AlarmInfoService;
import com.bratara.MTSafe.service.ServiceUtils;

public class BootReceiver extends BroadcastReceiver {
	private SettingTools mSettingTools;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Created on the first broadcast and reused if this receiver instance handles another
			// one.
			if (mSettingTools == null) {
				mSettingTools = new SettingTools(context);
			}
			boolean receivedMessage = mSettingTools.getBooleanSharedWithDefault("received_message",true);
			if (receivedMessage) {
				// 重新启动报警信息轮询服务
				ServiceUtils.startPollingService(context,
						AlarmInfoService.INTERVAL,
						AlarmInfoService.class, "com.bratara.MTSafe.action.SEND_ALARM");
			}			
		} catch (Exception e) {
			MessageTools.showToastTextShort("hhhhhhhhhhhhhhhhhhh", context);
		}
		
	}

}
