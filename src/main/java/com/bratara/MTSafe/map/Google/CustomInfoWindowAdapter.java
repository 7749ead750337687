/*
 * Supplies the Google Maps info window for markers whose snippet holds a tracker's IMEI, filling
 * one inflated layout with that device's name, last GPS time, online state, speed and address.
 * getInfoWindow looks the device up through SafeApplication and returns null for an unknown
 * snippet, which hands the marker to getInfoContents. render rebinds every field on each call
 * because the same view serves all markers. It also wires the alarm icon to open
 * EventDetailActivity for the device's last alarm, clear that alarm and send the cancel broadcast.
 */
package com.bratara.MTSafe.map.Google;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.bratara.MTSafe.EventDetailActivity;
import com.bratara.MTSafe.R;
import com.bratara.MTSafe.SafeApplication;
import com.bratara.MTSafe.common.DateTools;
import com.bratara.MTSafe.common.FormatTools;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.AlarmInfoSimple;
import com.bratara.MTSafe.datastructure.DeviceInfo;

public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    /**
     * Inflated once with no parent and reused for every marker, so render must set every field
     * each time or another device's values would show.
     */
    private final View mWindow;
    private Context context;
    /**
     * Decides from an alarm code whether the alarm icon is shown.
     */
    private SettingTools settingTools;
    public CustomInfoWindowAdapter(Context context) {
        this.context = context;
        mWindow = View.inflate(context, R.layout.custom_info_window, null);
        settingTools=new SettingTools(context);
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Only consulted when getInfoWindow returns null, for a marker of no tracker; that marker
        // gets the map's default window. A tracker's marker gets the custom view as its whole window.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // This check must come first, because render dereferences the looked-up device without a
        // null test.
        if (SafeApplication.getInstance().getDeviceByImei(marker.getSnippet()) == null) {
            return null;
        }
        render(marker, mWindow);
        return mWindow;
    }
    /**
     * 设置覆盖物标题、简介
     * @param marker
     * @param view
     */
    private void render(Marker marker, View view) {
        DeviceInfo deviceInfo= SafeApplication.getInstance().getDeviceByImei(marker.getSnippet());
        TextView titleUi = ((TextView) view.findViewById(R.id.title));
        ImageView alarmUi = (ImageView) view.findViewById(R.id.iv_alarm);
        TextView snippetUi = ((TextView) view.findViewById(R.id.alarm));
        TextView speedUi = ((TextView) view.findViewById(R.id.speed));
        TextView gpsTimeUi = (TextView) view.findViewById(R.id.gpstime);
        TextView onlineState = (TextView) view.findViewById(R.id.onlinestate);
        TextView addressUi=(TextView) view.findViewById(R.id.address);
        gpsTimeUi.setText(DateTools.date2StringPlus(deviceInfo.LastInfo.GpsInfo.GPSTime,DateTools.TYPE_DATETIME));
        String state = view.getResources().getString(R.string.response_state_offline);
        // OnlineStatus 100 reads as online and 1 as sleep; any other value, such as 0, keeps the
        // offline label.
        if (deviceInfo.LastInfo.DeviceState.OnlineStatus == 100) {
            state = view.getResources().getString(R.string.response_state_online);
        } else if (deviceInfo.LastInfo.DeviceState.OnlineStatus == 1) {
            state = view.getResources().getString(R.string.response_state_sleep);
        }
        onlineState.setText("(" + state + ")");
        speedUi.setText(FormatTools.getUnitString(deviceInfo.LastInfo.GpsInfo.Speed, 0));
        addressUi.setText(deviceInfo.LastInfo.GpsInfo.Address);

        // Snapshot of the last alarm taken at render time; the click handler sends this copy, not
        // values read at click time.
        final AlarmInfoSimple alarmInfo= new AlarmInfoSimple();
        alarmInfo.DeviceName = deviceInfo.DeviceName;
        alarmInfo.GpsTime = deviceInfo.LastInfo.LastAlarmTime;
        alarmInfo.Latitude = deviceInfo.LastInfo.LastAlarmLatitude;
        alarmInfo.Longitude = deviceInfo.LastInfo.LastAlarmLongitude;
        alarmInfo.Code = deviceInfo.LastInfo.DeviceState.Alarm;
        alarmInfo.GeoIndex = deviceInfo.LastInfo.DeviceState.AlarmGeofenceIndex;

        alarmUi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context, EventDetailActivity.class);
                intent.putExtra("alarmInfo",alarmInfo);
                intent.putExtra("needLoad",true);
                // Hides the icon, zeroes the device's alarm and sends the cancel broadcast before
                // starting the detail screen, the same clear-and-broadcast that the controller's
                // info-window click performs.
                v.setVisibility(View.GONE);

                deviceInfo.LastInfo.DeviceState.Alarm=0;
                Utility.sendBroadcast("com.meiligao.mtsafe.cancelalarm",context);
                context.startActivity(intent);
            }
        });

        // Shown only for codes the settings count as emergency alarms; otherwise it is hidden,
        // which also undoes a visible state left on the shared view by the previous marker.
        if(settingTools.checkIsEmergencyAlarm(deviceInfo.LastInfo.DeviceState.Alarm))
            alarmUi.setVisibility(View.VISIBLE);
        else
            alarmUi.setVisibility(View.GONE);

        String title = deviceInfo.DeviceName;
        titleUi.setText(title);
    }
}
