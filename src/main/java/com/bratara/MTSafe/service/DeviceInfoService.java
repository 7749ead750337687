/*
 * Fetches the latest locations of the signed-in user's trackers and broadcasts them. Each onStart
 * starts a GetCarListThread, which waits 5 s when the network is usable and calls doLoadLastInfo.
 * It also registers a receiver that calls doLoadLastInfo again whenever ACTION_ADD_DEVICE is
 * broadcast. doLoadLastInfo sends one reference time per distinct IMEI to the tracker service.
 * myCallbackListener then copies each returned location into the matching DeviceInfo held by
 * SafeApplication, marks it online, and broadcasts ACTION with the results keyed by IMEI.
 */
package com.bratara.MTSafe.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bratara.MTSafe.SafeApplication;
import com.bratara.MTSafe.api.HTTPRemote;
import com.bratara.MTSafe.api.RestfulWCFServiceTracker;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.CompareLastLocationInfo;
import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.datastructure.LocationInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 獲取所有車輛的最後位置資訊 Action："com.bratara.MTSafe.action.SEND_LASTINFO"
 * */
public class DeviceInfoService extends Service {

	public static final String ACTION = "com.bratara.MTSafe.action.SEND_LASTINFO";
	public static final String ACTION_ADD_DEVICE = "com.bratara.MTSafe.action.ADD_DEVICE";
	/**
	 * Extra key under which the IMEI-to-LocationInfo map travels in the ACTION broadcast.
	 */
	public static final String ACTION_LASTLOCATION_CONTENT = "LastInfoList";

	private RestfulWCFServiceTracker deviceService = new RestfulWCFServiceTracker();
	private Gson gson = Utility.getCommonGson();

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

		new GetCarListThread().start();

		// The receiver is registered on every start command, after the polling thread has been
		// launched.
		registerReceiver();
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

	private void registerReceiver() {
		// 注册INTENT广播接收消息
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ACTION_ADD_DEVICE);

		registerReceiver(receiver, mFilter);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(ACTION_ADD_DEVICE))
				doLoadLastInfo();
		}
	};

	private void doLoadLastInfo() {

		// No user, or a user with no devices, means no request and so no broadcast.
		if (SafeApplication.getInstance().getCurrentUserInfo() != null) {

			if (SafeApplication.getInstance().getCurrentUserInfo().checkHasDevice()) {

				List<DeviceInfo> deviceInfoList = SafeApplication.getInstance().getCurrentUserInfo().Trackers;

				Map<String, CompareLastLocationInfo> compareList = new HashMap<String, CompareLastLocationInfo>();

				for (DeviceInfo deviceInfo : deviceInfoList) {

					// A tracker whose IMEI is already in the map is skipped, so only the first
					// entry per IMEI is sent.
					if (!compareList.containsKey(deviceInfo.SN_IMEI_ID)) {

						// The reference time is the device's last GPS time when it has last data,
						// and the current time otherwise. For example, a newly added tracker with
						// no data sends "now".
						if (deviceInfo.CheckHasLastData())
							compareList.put(
									deviceInfo.SN_IMEI_ID,
									new CompareLastLocationInfo(deviceInfo.SN_IMEI_ID,
											deviceInfo.LastInfo.GpsInfo.GPSTime));
						else
							compareList.put(deviceInfo.SN_IMEI_ID,
									new CompareLastLocationInfo(deviceInfo.SN_IMEI_ID, new Date()));
					}
				}

				deviceService.getAllLastLocation(new ArrayList<CompareLastLocationInfo>(compareList.values()),
						myCallbackListener);
			}
		}
	}

	private HTTPRemote.CallbackListener myCallbackListener = new HTTPRemote.CallbackListener() {

		@Override
		public void callBack(String value, boolean bSuccess) throws JSONException {

			if (bSuccess) {

				Intent intent = new Intent();
				intent.setAction(ACTION);
				// 获取最后一次更新后的LastData

				List<LocationInfo> list = gson.fromJson(Utility.filterDateTimeFormatFromAspnet(value),
						new TypeToken<List<LocationInfo>>() {
						}.getType());

				Bundle b = new Bundle(); // 参数是Bundle的对象
				Map<String, LocationInfo> locationInfoMap = new HashMap<String, LocationInfo>();

				// Later results with the same IMEI overwrite earlier ones in the broadcast map.
				for (LocationInfo locationInfo : list) {
					locationInfoMap.put(locationInfo.SN_IMEI_ID, locationInfo);

					DeviceInfo deviceInfo = SafeApplication.getInstance().getDeviceByImei(locationInfo.SN_IMEI_ID);

					// Clone is called on the device's LastInfo with the returned item. When the
					// device has no last data, a fresh LocationInfo is created first so Clone has
					// a target.
					if (deviceInfo.CheckHasLastData())
						deviceInfo.LastInfo.Clone(locationInfo);
					else {
						deviceInfo.LastInfo = new LocationInfo();
						deviceInfo.LastInfo.Clone(locationInfo);
					}

					// Every device present in the response is flagged online, whatever its
					// previous state.
					deviceInfo.LastInfo.DeviceState.CheckOnline = true;
				}

				// An empty result list produces no broadcast at all.
				if (list.size() > 0) {
					b.putSerializable(ACTION_LASTLOCATION_CONTENT, (Serializable) locationInfoMap);
					intent.putExtras(b);
					sendBroadcast(intent);
				}
			}
		}
	};

	private class GetCarListThread extends Thread {
		@Override
		public void run() {
			try {

				// The network check comes before the delay, so without a usable network this start
				// does nothing.
				if (Utility.checkNetworkUseful(DeviceInfoService.this)) {

					Thread.sleep(5 * 1000);

					doLoadLastInfo();
				}

			} catch (Exception e) {
				// Any failure here is only logged. Another load happens on the next onStart or
				// ACTION_ADD_DEVICE broadcast.
				Log.e("com.obd2.view", e.getMessage());
			}
		}
	}

}
