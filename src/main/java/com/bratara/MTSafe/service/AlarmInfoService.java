/*
 * Polls the alarm web service once per start command and raises a notification when alarms come
 * back. onCreate builds the settings reader and one reusable notification. Each onStart launches a
 * GetAlarmThread, which waits 5 s and reads the saved settings. It then merges the alarm ids
 * already held in SafeApplication.hasShowAlarmId into the READ_ALARMS comma list, saves that list,
 * and sends it with the user id and alarm types to the server. The callback parses the returned
 * alarms, adds unseen ids to hasShowAlarmId and posts the notification if the list is non-empty.
 */
package com.bratara.MTSafe.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bratara.MTSafe.MessageNotification;
import com.bratara.MTSafe.R;
import com.bratara.MTSafe.SafeApplication;
import com.bratara.MTSafe.api.HTTPRemote;
import com.bratara.MTSafe.api.RestfulWCFServiceAlarm;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.AlarmInfoSimple;

import java.util.List;

import org.json.JSONException;

public class AlarmInfoService extends Service {

	public static final String ACTION = "com.bratara.MTSafe.action.SEND_ALARM";
	public static final int INTERVAL = 30;

	private NotificationManager mManager;
	private Notification mNotification;

	private SettingTools settingTools;
	private RestfulWCFServiceAlarm alarmService = new RestfulWCFServiceAlarm();
	private Gson gson = Utility.getCommonGson();

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// GetAlarmThread reads settingTools and showNotification reads mNotification, so both must
		// be built here. Android runs onCreate before the first onStart.
		settingTools = new SettingTools(getBaseContext());
		initNotifiManager();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		System.out.println("AlarmService:onStart");

		new GetAlarmThread().start();
	}

	@Override
	public void onDestroy() {

		System.out.println("AlarmService:onDestroy");

		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	private void initNotifiManager() {

		mManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);// 获得Nofification
		int icon = R.drawable.icon_notify;
		mNotification = new Notification();
		mNotification.icon = icon;
		mNotification.tickerText = this.getResources().getText(R.string.new_message);
		mNotification.defaults |= Notification.DEFAULT_SOUND;
		mNotification.defaults |= Notification.DEFAULT_VIBRATE;
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotification.when = System.currentTimeMillis();

		Intent alarmIntent = new Intent(this, MessageNotification.class);

		// FLAG_CANCEL_CURRENT cancels any existing pending intent with the same request code 0 and
		// replaces it, so the tap target is always this new MessageNotification intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, alarmIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		// 带有事件处理的自定义view
		RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.message_notify);
		remoteView.setOnClickPendingIntent(R.id.click, pendingIntent);
		mNotification.contentView = remoteView;
		mNotification.contentIntent = pendingIntent;
		// recoverBuilder rebuilds a builder from the fields set above. It then adds title, text
		// and content intent, and build() replaces mNotification with the combined result.
		mNotification = Notification.Builder.recoverBuilder(getBaseContext(), mNotification)
				.setContentTitle(getResources().getString(R.string.app_name)).setContentText(getResources().getString(R.string.received_new_message))
				.setContentIntent(pendingIntent).build();
	}

	private void showNotification() {
		// Every post uses the fixed id 101, so a new alarm notification replaces the previous one
		// instead of stacking.
		mManager.notify(101, mNotification);
	}

	private class GetAlarmThread extends Thread {
		@Override
		public void run() {

			try {

				// The thread does one poll and ends; it does not loop. A new poll happens only on
				// the next onStart.
				Thread.sleep(5 * 1000);

				// Defaults to true, so polling goes on until the user explicitly saves false.
				boolean receivedMessage = settingTools.getBooleanSharedWithDefault("received_message", true);

				if (receivedMessage) {

					int userId = settingTools.getIntSharedWithDefault("received_userid", 0);

					// 0 is the default when no user id is saved, and in that case no request is
					// made.
					if (userId != 0) {

						String alarmType = settingTools.getStringShared("event_type_push_1");

						// An empty stored value falls back to this fixed type list.
						if (alarmType.equals(""))
							alarmType = "1,16,20,21,22,80,105,112,113,116,117";

						String showedIds = settingTools.getStringShared("READ_ALARMS");

						// Appends each held alarm id not yet in the list. For example, showedIds
						// "3,7" with held ids 7 and 9 becomes "3,7,9". The split is redone for
						// each alarm because showedIds grows inside the loop.
						for (AlarmInfoSimple al : SafeApplication.hasShowAlarmId.values()) {

							String[] arr = showedIds.split(",");
							String alarmId = String.valueOf(al.AlarmId);
							boolean existed = false;

							for (String readId : arr) {
								if (readId.equals(alarmId)) {
									existed = true;
									break;
								}
							}
							if (!existed) {
								if (showedIds.equals(""))
									showedIds = String.valueOf(al.AlarmId);
								else
									showedIds += "," + String.valueOf(al.AlarmId);
							}
						}

						// The merged list is saved before the request, so it persists even if the
						// request fails.
						settingTools.setStringShared("READ_ALARMS", showedIds);

						alarmService.readAlarmByUserIdWithAlarmTypePlus(userId, alarmType, showedIds,
								new HTTPRemote.CallbackListener() {

									@Override
									public void callBack(String value, boolean bSuccess) throws JSONException {

										if (bSuccess) {

											// Dates in the response are rewritten by
											// filterDateTimeFormatFromAspnet before Gson parses
											// them into AlarmInfoSimple objects.
											List<AlarmInfoSimple> alarmInfoSimpleList = gson.fromJson(
													Utility.filterDateTimeFormatFromAspnet(value),
													new TypeToken<List<AlarmInfoSimple>>() {
													}.getType());

											for (int i = 0; i < alarmInfoSimpleList.size(); i++) {

												AlarmInfoSimple alarm = alarmInfoSimpleList.get(i);
												int id = alarm.AlarmId;

												// Only the first alarm seen for an id is kept; later
												// ones with the same id never overwrite it.
												if (!SafeApplication.hasShowAlarmId.containsKey(id))
													SafeApplication.hasShowAlarmId.put(id, alarm);
											}

											// Posts whenever the server returned any alarm, even
											// if every id was already in hasShowAlarmId.
											if (alarmInfoSimpleList.size() > 0)
												showNotification();
										}
									}
								});
					}
				}
			} catch (Exception e) {

				// Failures in the sleep, settings reads or request set-up are only logged. That
				// start then gets no retry.
				Log.e("com.obd2.view", e.getMessage());
			}
		}
	}
}
