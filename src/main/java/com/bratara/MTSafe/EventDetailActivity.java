/*
 * Shows the details of one device alarm: device name, event type, speed, time, coordinates and
 * address, plus a marker on a map fragment. The alarm arrives as a serialized intent extra. Once
 * the map reports it has loaded, getAlarmDetial either uses that object as it is or, when the
 * "needLoad" extra is true, first shows its basic fields and then replaces it with the full record
 * fetched from the server. Records without a valid GPS fix are first placed by resolving their
 * base-station ID, and intAlarmDetail then fills the views. Arrival and departure alarms take the
 * fence name from the device's stored EEP parameters.
 */
package com.bratara.MTSafe;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.bratara.MTSafe.api.HTTPRemote;
import com.bratara.MTSafe.api.RestfulWCFServiceAlarm;
import com.bratara.MTSafe.common.AsyncAddressLoader;
import com.bratara.MTSafe.common.BaseIDToLocation;
import com.bratara.MTSafe.common.DateTools;
import com.bratara.MTSafe.common.EEP2Helper;
import com.bratara.MTSafe.common.FormatTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.AlarmInfoSimple;
import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.datastructure.GSMLocationInfo;
import com.bratara.MTSafe.datastructure.GeofenceItem;
import com.bratara.MTSafe.map.MeiMapType;
import com.bratara.MTSafe.widgets.DefineProgressDialog;
import com.bratara.MTSafe.widgets.ScaleTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 告警消息详情页面
 */
public class EventDetailActivity extends CommonFragmentActivity {
	private ScaleTextView tvEventAddress, tvEventTime, tvEventName,
			tvDeviceName, tvSpeed, tvLatLng;
	private RestfulWCFServiceAlarm restfulWCFServiceAlarm = new RestfulWCFServiceAlarm();
	private AlarmInfoSimple alarmInfoSimple;
	private DefineProgressDialog defineProgressDialog;
	private AsyncAddressLoader asyncAddressLoader = new AsyncAddressLoader();
	/**
	 * Read from the intent in initAllComponents; when true the alarm is fetched from the server
	 * before the full detail is shown.
	 */
	private boolean needLoad = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Later steps read fields of this object without a null check, so the "alarmInfo" extra
		// has to be present.
		alarmInfoSimple = (AlarmInfoSimple) getIntent().getSerializableExtra(
				"alarmInfo");
		setContentView(R.layout.activity_event_detail);
		initAllComponents();
	}

	@Override
	public void doAfterChangeMap() {

	}

	@Override
	public void doAfterChangeLanguage() {

	}

	/**
	 * 初始化各个组件
	 */
	private void initAllComponents() {
		needLoad = getIntent().getBooleanExtra("needLoad", false);
		tvEventAddress = (ScaleTextView) this
				.findViewById(R.id.tv_alarm_address);
		tvEventTime = (ScaleTextView) this.findViewById(R.id.tv_alarm_time);
		tvEventName = (ScaleTextView) this.findViewById(R.id.tv_alarm_name);
		tvDeviceName = (ScaleTextView) this.findViewById(R.id.tv_devicename);
		tvSpeed = (ScaleTextView) this.findViewById(R.id.tv_alarm_speed);
		tvLatLng = (ScaleTextView) this.findViewById(R.id.tv_alarm_latlng);
		initLeftIcon();
		defineProgressDialog = new DefineProgressDialog(this);
		initFragment(MeiMapType.TYPE_CONTROLLER_MONITOR);
		// Alarm detail is loaded only from this map-loaded callback, so intAlarmDetail runs after
		// the map fragment exists and can place the alarm marker.
		setMapListener(new MapFragmentActivity.MapListener() {

			@Override
			public void onAfterLoadedMap() {
				getAlarmDetial();
			}
		});
	}

	// EEP addresses of the eight geofences
	String[] geofenceOffsetArray = { "3180", "3181", "3182", "3183", "3184",
			"3185", "3186", "3187" };
	
	/**
	 * Starts from the eight localized default fence names. For each EEP address in
	 * geofenceOffsetArray it takes the first matching EEP parameter of the alarm's device and
	 * decodes it as a polygon geofence. A decoded non-empty name replaces the default in the
	 * current slot. If the device is not found, the defaults are returned unchanged.
	 */
	private String[] getGeofenceNames(){
		String[] names = new String[] {
				getString(R.string.command_fence_1),
				getString(R.string.command_fence_2),
				getString(R.string.command_fence_3),
				getString(R.string.command_fence_4),
				getString(R.string.command_fence_5),
				getString(R.string.command_fence_6),
				getString(R.string.command_fence_7),
				getString(R.string.command_fence_8), };
		
		DeviceInfo mChooseDeviceInfo = SafeApplication.getInstance().getDeviceByImei(alarmInfoSimple.Imei);
		if (mChooseDeviceInfo != null) {

			int len = mChooseDeviceInfo.EEPParams.size();
			int index = 0;
			for (String id : geofenceOffsetArray) {
				for (int i = 0; i < len; i++) {
					if (mChooseDeviceInfo.EEPParams.get(i).EEPAddress
							.equals(id)) {
						// A value that fails to decode is ignored, keeping the default name, but
						// the slot index still advances.
						try {
							GeofenceItem geofenceItem = EEP2Helper
									.hexStringToPolygonGeofence(mChooseDeviceInfo.EEPParams
											.get(i).EEPParamValue);
							if (!geofenceItem.Name.equals("")) {
								names[index] = geofenceItem.Name;
							}
						} catch (Exception e) {
						}
						index++;
						break;
					}
				}
			}
		}
		
		return names;
	}
	
	/**
	 * 根据不同状态显示不同的值
	 */
	void setAlarmString() {
		String[] names = getGeofenceNames();
		
		// GeoIndex is offset by 100, so GeoIndex 102 selects names[2], the third fence. Values
		// below 100, or 108 and above, give an empty name instead of an out-of-bounds access.
		String name = alarmInfoSimple.GeoIndex - 100 >=0 && alarmInfoSimple.GeoIndex-100<names.length? names[alarmInfoSimple.GeoIndex-100]:"";
		// Codes 112 and 113 show the arrived or left text followed by the fence name. Every other
		// code uses the generic alarm text from Utility.
		if (alarmInfoSimple.Code == 112) {
			tvEventName.setText(getText(R.string.event_arrived) + name);
		} else if (alarmInfoSimple.Code == 113) {
			tvEventName.setText(getText(R.string.event_left) + name);
		} else {
			tvEventName.setText(Utility.getAlarmString(alarmInfoSimple.Code));
		}
	}

	/**
	 * 获取告警详情
	 */
	private void getAlarmDetial() {
		// Fills the fields known from the intent object right away, then shows the progress dialog
		// while the single alarm is requested by IMEI, GPS time in milliseconds and alarm code.
		if (needLoad) {
			tvDeviceName.setText(alarmInfoSimple.DeviceName);
			setAlarmString();
			tvSpeed.setText(FormatTools.decimalFormator(alarmInfoSimple.Speed)
					+ getString(R.string.unit_kmh));
			tvEventTime.setText(getString(R.string.alarm_detail_time) + ":"
					+ DateTools.date2Str("yyyy-MM-dd HH:mm:ss",
							alarmInfoSimple.GpsTime));
			defineProgressDialog.show();
			restfulWCFServiceAlarm.getSingleAlarm(alarmInfoSimple.Imei,
					alarmInfoSimple.GpsTime.getTime(), alarmInfoSimple.Code,
					new HTTPRemote.CallbackListener() {

						@Override
						public void callBack(String result, boolean valid)
								throws JSONException {
							if (valid) {
								JSONObject jsonObject = new JSONObject(result);
								// A false state leaves the fields already shown and only closes
								// the dialog.
								Boolean state = (Boolean) jsonObject
										.get("state");
								if (state) {
									String value = jsonObject.get("value")
											.toString();
									value = Utility
											.filterDateTimeFormatFromAspnet(value);
									// The parsed server record replaces the whole object, so the
									// GeoIndex from the intent is saved and restored for
									// setAlarmString.
									int tempGeoIndex = alarmInfoSimple.GeoIndex;
									alarmInfoSimple = Utility.getCommonGson()
											.fromJson(value,
													AlarmInfoSimple.class);
									alarmInfoSimple.GeoIndex = tempGeoIndex;
									try {
										if (alarmInfoSimple.GpsValid) {
											intAlarmDetail(alarmInfoSimple);
										} else {
											// With neither a GPS fix nor a base-station ID there
											// is nothing to locate, so the position and address
											// stay empty.
											if(alarmInfoSimple.BaseID==null){
												defineProgressDialog.dismiss();
												return;
											}
											BaseIDToLocation baseIDToLocation = new BaseIDToLocation();
											baseIDToLocation.getGSMLocationInfo(
													alarmInfoSimple.BaseID,
													alarmInfoSimple.Imei,
													new BaseIDToLocation.CallBackListener() {

														@Override
														public void afterLoadGSMInfoWithViewList(
																GSMLocationInfo locationInfo,
																Object v) {
														}

														@Override
														public void afterLoadGSMInfo(
																GSMLocationInfo locationInfo) {
															// The cell-based position is copied into the alarm,
															// with accuracy truncated to an int, before the
															// views are filled.
															alarmInfoSimple.Longitude = locationInfo.Longitude;
															alarmInfoSimple.Latitude = locationInfo.Latitude;
															alarmInfoSimple.Accuracy = (int) locationInfo.Accuracy;
															try {
																intAlarmDetail(alarmInfoSimple);
															} catch (Exception e) {
																e.printStackTrace();
															}

														}
													});
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								// Reached for both true and false state, so the dialog closes
								// either way on a valid response.
								defineProgressDialog.dismiss();
							} else {
								defineProgressDialog.dismiss();
							}
						}
					});
		} else {
			// Same placement logic as the loaded branch, but without a progress dialog, using the
			// intent object directly.
			try {
				if (alarmInfoSimple.GpsValid) {
					intAlarmDetail(alarmInfoSimple);
				} else {
					if(alarmInfoSimple.BaseID==null){
						return;
					}
					BaseIDToLocation baseIDToLocation = new BaseIDToLocation();
					baseIDToLocation.getGSMLocationInfo(
							alarmInfoSimple.BaseID,
							alarmInfoSimple.Imei,
							new BaseIDToLocation.CallBackListener() {

								@Override
								public void afterLoadGSMInfoWithViewList(
										GSMLocationInfo locationInfo,
										Object v) {
								}

								@Override
								public void afterLoadGSMInfo(
										GSMLocationInfo locationInfo) {
									alarmInfoSimple.Longitude = locationInfo.Longitude;
									alarmInfoSimple.Latitude = locationInfo.Latitude;
									alarmInfoSimple.Accuracy = (int) locationInfo.Accuracy;
									try {
										intAlarmDetail(alarmInfoSimple);
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置详情页面的值
	 * 
	 * @param alarmInfoSimple2
	 * @throws Exception
	 */
	private void intAlarmDetail(AlarmInfoSimple alarmInfoSimple2)
			throws Exception {
		tvDeviceName.setText(alarmInfoSimple2.DeviceName);
		setAlarmString();
		tvSpeed.setText(FormatTools.decimalFormator(alarmInfoSimple2.Speed)
				+ getString(R.string.unit_kmh));
		tvLatLng.setText(getString(R.string.alarm_detail_location) + ":"
				+ alarmInfoSimple2.Latitude + "," + alarmInfoSimple2.Longitude);
		tvEventTime.setText(getString(R.string.alarm_detail_time) + ":"
				+ DateTools.date2Str("yyyy-MM-dd HH:mm:ss",
						alarmInfoSimple2.GpsTime));
		// The listener adds no handling of its own; the loader is given the address view together
		// with the coordinates.
		asyncAddressLoader.loadAddress(tvEventAddress,
				alarmInfoSimple2.Latitude, alarmInfoSimple2.Longitude,
				new AsyncAddressLoader.AddressListener() {

					@Override
					public void onSucceedGetAddress(TextView tv,
							String addressString) {

					}
				},this);

		// The marker is drawn only when the monitor controller is available.
		if (getMapMonitorController() != null) {
			getMapMonitorController().showOneAlarmMarker(alarmInfoSimple2,
					true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (super.onKeyDown(keyCode, event)) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
		}
		// Back is reported as consumed and finishes the activity only when the superclass also
		// handled it. Other keys go on to the system.
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

}
