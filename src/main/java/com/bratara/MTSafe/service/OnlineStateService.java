/*
 * Refreshes the online state of the current user's trackers once per start command and broadcasts
 * the result. GetCarOnlineStateThread waits 3 s and reads the current user. An empty account makes
 * the application exit, while a non-empty one requests online states for that account.
 * myCallbackListener parses the reply and writes the status into each matching tracker's LastInfo.
 * It then broadcasts ACTION with an IMEI-to-Boolean map.
 */
package com.bratara.MTSafe.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bratara.MTSafe.SafeApplication;
import com.bratara.MTSafe.api.HTTPRemote;
import com.bratara.MTSafe.api.RestfulWCFServiceTracker;
import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.datastructure.DeviceOnlineState;
import com.bratara.MTSafe.datastructure.UserInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class OnlineStateService extends Service {

	public static final String ACTION = "com.bratara.MTSafe.action.SEND_ONLINESTATE";
	public static final String ACTION_CONTENT = "OnlineInfoList";
	public static final int INTERVAL = 180;

	private RestfulWCFServiceTracker vServies = new RestfulWCFServiceTracker();
	/**
	 * A plain Gson is used and the reply is parsed as-is, without the date rewriting the other
	 * services apply.
	 */
	private Gson gson = new Gson();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		System.out.println("Service:onStart");

		new GetCarOnlineStateThread().start();
	}

	@Override
	public void onDestroy() {

		System.out.println("VehicleService:onDestroy");

		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	// 获取线上状态
	private HTTPRemote.CallbackListener myCallbackListener = new HTTPRemote.CallbackListener() {

		@Override
		public void callBack(String value, boolean bSuccess) throws JSONException {
			if (bSuccess) {

				Intent intent = new Intent();
				intent.setAction(ACTION);

				List<DeviceOnlineState> list = gson.fromJson(value, new TypeToken<List<DeviceOnlineState>>() {
				}.getType());

				Map<String, Boolean> onlineStateMap = new HashMap<String, Boolean>();

				// Users with no devices still reach the broadcast step, but the map stays empty
				// and nothing is sent.
				if (SafeApplication.getInstance().getCurrentUserInfo().checkHasDevice()) {

					for (DeviceInfo deviceInfo : SafeApplication.getInstance().getCurrentUserInfo().Trackers) {

						for (DeviceOnlineState deviceOnlineState : list) {

							// Trackers without last data are skipped because the state is stored
							// inside LastInfo. The break keeps only the first matching entry for
							// each tracker.
							if (deviceInfo.SN_IMEI_ID.equals(deviceOnlineState.ImeiNo) && deviceInfo.CheckHasLastData()) {

								deviceInfo.LastInfo.DeviceState.OnlineStatus = deviceOnlineState.OnlineStateSign;
								deviceInfo.LastInfo.DeviceState.CheckOnline = deviceOnlineState.OnlineState;

								onlineStateMap.put(deviceInfo.SN_IMEI_ID, deviceOnlineState.OnlineState);
								break;
							}
						}
					}
				}

				Bundle b = new Bundle(); // 参数是Bundle的对象
				// Broadcasts only when at least one tracker matched a returned state.
				if (onlineStateMap.size() > 0) {
					b.putSerializable(ACTION_CONTENT, (Serializable) onlineStateMap);
					intent.putExtras(b);
					sendBroadcast(intent);// 送出广播
				}
			}

		}
	};

	private class GetCarOnlineStateThread extends Thread {
		@Override
		public void run() {
			try {

				System.out.println("Get online state");

				Thread.sleep(3 * 1000);

				UserInfo userInfo = SafeApplication.getInstance().getCurrentUserInfo();

				// A null user ends the run with no request.
				if (userInfo != null) {
					// An empty account is treated as a lost login and shuts the application down
					// instead of querying.
					if (userInfo.Account.equals("")) {
						SafeApplication.getInstance().allExit();// 安全退出
					} else {

						vServies.getOnlineState(userInfo.Account, myCallbackListener);

					}
				}

			} catch (Exception e) {
				// Failures in the sleep, user lookup or request set-up are only logged.
				Log.e("com.obd2.view", e.getMessage());
			}
		}
	}
}
