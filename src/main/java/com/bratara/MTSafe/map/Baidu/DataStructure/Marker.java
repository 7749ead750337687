/*
 * Shows device markers on a Baidu map as an itemized overlay and manages one info window for them,
 * in one of three controller modes fixed at construction. onTap passes the tapped item to an
 * optional OnTapListener and toggles the window. showPopWindow fills the window from the item and
 * places it either through a PopupOverlay or as a child view laid out above the marker. In monitor
 * mode the item's snippet is an IMEI used to look up the device in SafeApplication, and the window
 * shows its time, online state, speed, address and an alarm button. mShowIndex remembers the item
 * last rendered, so the parameterless showPopWindow can reopen it.
 */
package com.bratara.MTSafe.map.Baidu.DataStructure;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;
import com.bratara.MTSafe.EventDetailActivity;
import com.bratara.MTSafe.R;
import com.bratara.MTSafe.SafeApplication;
import com.bratara.MTSafe.common.DateTools;
import com.bratara.MTSafe.common.FormatTools;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.AlarmInfoSimple;
import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.map.MeiMapType;

public class Marker extends ItemizedOverlay {

    private PopupOverlay mContentPop = null;

    private GeoPoint mCenter;
    private View mContentView = null;
    private boolean needShowPopWin = true;// 点击标记时，判断是否需要显示气泡
    /**
     * Index of the item last rendered; set by render and render2 and reused by showPopWindow().
     */
    private int mShowIndex = 0;
    /**
     * Drives onTap's toggle; showPopWindow sets it and only hidePopWindow clears it.
     */
    private boolean mIsShownPopWin = false;
    private int mControllerType = MeiMapType.TYPE_CONTROLLER_MONITOR;

    private MapView mMapView;

    private OnTapListener mListener;

    private SettingTools settingTools;

    public Marker(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker, mapView);
        mMapView = mapView;

        // Only this constructor adds the content view to the map view and starts it invisible;
        // without a PopupOverlay, monitor mode shows the window by laying out this child view
        // again.
        mContentView = View.inflate(mMapView.getContext(), R.layout.custom_info_window, null);
        mMapView.addView(mContentView);

        settingTools = new SettingTools(mapView.getContext());
        mContentView.setVisibility(View.INVISIBLE);
        mControllerType = MeiMapType.TYPE_CONTROLLER_MONITOR;
    }

    public Marker(Drawable defaultMarker, MapView mapView, int controllerType) {
        super(defaultMarker, mapView);
        settingTools = new SettingTools(mapView.getContext());

        mMapView = mapView;
        mContentView = View.inflate(mMapView.getContext(), R.layout.custom_info_window, null);
        mControllerType = controllerType;
    }

    /**
     * The only constructor that takes a PopupOverlay; showPopWindow and hidePopWindow use it
     * whenever it is non-null.
     */
    public Marker(Drawable defaultMarker, MapView mapView, PopupOverlay contentPop, int controllerType) {
        super(defaultMarker, mapView);
        mMapView = mapView;
        mContentPop = contentPop;
        mContentView = View.inflate(mMapView.getContext(), R.layout.custom_info_window, null);

        settingTools = new SettingTools(mapView.getContext());
        mControllerType = controllerType;
    }

    /**
     * The only constructor that sets mListener, so onTap notifies a listener only for markers
     * built here.
     */
    public Marker(Drawable defaultMarker, MapView mapView, OnTapListener listener, int controllerType) {
        super(defaultMarker, mapView);
        mListener = listener;
        mControllerType = controllerType;
        mMapView = mapView;
        mContentView = View.inflate(mMapView.getContext(), R.layout.custom_info_window, null);
        settingTools = new SettingTools(mapView.getContext());
    }

    public void setNeedShowPopWin(boolean needShowPopWin) {
        this.needShowPopWin = needShowPopWin;
    }

    public MapView getMapView() {
        return this.mMapView;
    }

    public void showPopWindow(int index) {

        mIsShownPopWin = true;

        if (mControllerType == MeiMapType.TYPE_CONTROLLER_MONITOR) {
            if (mContentView == null) {
                mContentView = View.inflate(mMapView.getContext(), R.layout.custom_info_window, null);
            }

            // render runs before placement, so the view already holds the item's data when it
            // appears.
            render(index);
            if (mContentPop != null) {
                mContentPop.showPopup(mContentView, getItem(index).getPoint(), 20);
            } else {
                //location
                GeoPoint p = getItem(index).getPoint();
                // Converts the item's map point to screen pixels, moves 60 pixels up and converts
                // back; with BOTTOM|CENTER gravity the window's bottom center sits 60 pixels above
                // the marker, e.g. a marker at pixel (200, 400) anchors the window at (200, 340).
                Projection projection = mMapView.getProjection();
                Point point = new Point();
                projection.toPixels(p, point);
                MapView.LayoutParams geoLP = new MapView.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        null,
                        Gravity.BOTTOM | Gravity.CENTER
                );
                geoLP.point = projection.fromPixels(point.x, point.y - 60);
                mContentView.setVisibility(View.VISIBLE);
                mMapView.updateViewLayout(mContentView, geoLP);
                mMapView.invalidate();
            }
        } else if (mControllerType == MeiMapType.TYPE_CONTROLLER_REALTIME) {
            // Realtime mode inflates a fresh custom_info_window2 on every call and fills only its
            // snippet text, with the item's title.
            mContentView = View.inflate(mMapView.getContext(), R.layout.custom_info_window2, null);

            render2(index);
            mContentPop.showPopup(mContentView, getItem(index).getPoint(), 20);
        } else if (mControllerType == MeiMapType.TYPE_CONTROLLER_DRAWGEO) {
            // Draw-geo mode shows no info window; it only hides the popup.
            mContentPop.hidePop();
        }
    }

    /**
     * Reopens the window for mShowIndex, the item last rendered; the realtime controller calls
     * this after changing a title.
     */
    public void showPopWindow() {
        showPopWindow(mShowIndex);

        mIsShownPopWin = true;
    }

    public void hidePopWindow() {
        if (mContentPop != null) {
            mContentPop.hidePop();
        } else {
            // Without a PopupOverlay the window is the child view, so hiding it is only a
            // visibility change.
            mContentView.setVisibility(View.INVISIBLE);
        }
        mIsShownPopWin = false;
    }

    /**
     * Moves only the first item, so the overlay must already hold at least one item.
     */
    public void setCenter(GeoPoint p) {
        mCenter = p;
        getItem(0).setGeoPoint(p);
        updateItem(getItem(0));
    }

    public void panToMarker() {
        mMapView.getController().setCenter(getCenter());
    }

    /**
     * hide and show check membership first, so the overlay is never added twice and the map
     * refreshes only when something changed.
     */
    public void hide() {
        if (mMapView.getOverlays().contains(this)) {
            mMapView.getOverlays().remove(this);
            mMapView.refresh();
        }
    }

    public void show() {
        if (!mMapView.getOverlays().contains(this)) {
            mMapView.getOverlays().add(this);
            mMapView.refresh();
        }
    }

    @Override
    public boolean onTap(int index) {
        // The listener sees every tap, even when needShowPopWin is false.
        if (mListener != null) {
            mListener.onTapMarker(getItem(index));
        }
        if (needShowPopWin) {
            // The toggle ignores which item was tapped: with the window open for one marker,
            // tapping another closes it instead of switching, and a second tap opens it for that
            // marker.
            if (isShownPopWin()) {
                this.hidePopWindow();
            } else {
                showPopWindow(index);
                // Opening also pans the map to the tapped item.
                mMapView.getController().setCenter(getItem(index).getPoint());
            }
        }
        // Returning true consumes the tap.
        return true;
    }

    public interface OnTapListener {
        /**
         * onTap calls only the OverlayItem variant.
         */
        void onTapMarker(GeoPoint p, MapView mapView);

        void onTapMarker(OverlayItem item);
    }

    public boolean isShownPopWin() {
        return this.mIsShownPopWin;
    }

    private void render2(int index) {
        mShowIndex = index;
        TextView snippetTxt = ((TextView) mContentView.findViewById(R.id.snippet));
        snippetTxt.setText(getItem(index).getTitle());
    }

    private void render(int index) {
        mShowIndex = index;

        String snippet = getItem(index).getSnippet();
        // Monitor items carry the device IMEI in their snippet; an empty snippet returns without
        // touching the view, so the view keeps whatever the previous render wrote.
        if (snippet.equals("")) return;

        // Declared final so the click listener below can use it; render expects a device for this
        // IMEI, because its fields are read directly.
        final DeviceInfo deviceInfo = SafeApplication.getInstance().getDeviceByImei(snippet);
        final AlarmInfoSimple alarmInfo;

        ImageView imageViewAlarm = ((ImageView) mContentView.findViewById(R.id.iv_alarm));

        TextView titleUi = ((TextView) mContentView.findViewById(R.id.title));

        TextView alarmTv = ((TextView) mContentView.findViewById(R.id.alarm));
        TextView speedTv = ((TextView) mContentView.findViewById(R.id.speed));
        TextView gpsTime = ((TextView) mContentView.findViewById(R.id.gpstime));
        TextView onlineTime = ((TextView) mContentView.findViewById(R.id.onlinestate));
        TextView address = ((TextView) mContentView.findViewById(R.id.address));

        gpsTime.setText(DateTools.date2StringPlus(deviceInfo.LastInfo.GpsInfo.GPSTime, DateTools.TYPE_DATETIME));


        //Online state.
        String deviceState = mContentView.getResources().getString(R.string.response_state_offline);
        // A CheckOnlineStateSign of 100 means online and 1 means sleep; any other value keeps the
        // offline text.
        if (deviceInfo.CheckOnlineStateSign() == 100) {
            deviceState = mContentView.getResources().getString(R.string.response_state_online);
        } else if (deviceInfo.CheckOnlineStateSign() == 1) {
            deviceState = mContentView.getResources().getString(R.string.response_state_sleep);
        }
        onlineTime.setText("(" + deviceState + ")");


        speedTv.setText(FormatTools.getUnitString(deviceInfo.LastInfo.GpsInfo.Speed, 0));
        address.setText(deviceInfo.LastInfo.GpsInfo.Address);

        // Built from the device's last alarm fields rather than its current GPS position, so the
        // detail screen gets the alarm's own time and place.
        alarmInfo = new AlarmInfoSimple();

        alarmInfo.DeviceName = deviceInfo.DeviceName;
        alarmInfo.GpsTime = deviceInfo.LastInfo.LastAlarmTime;
        alarmInfo.Latitude = deviceInfo.LastInfo.LastAlarmLatitude;
        alarmInfo.Longitude = deviceInfo.LastInfo.LastAlarmLongitude;
        alarmInfo.Code = deviceInfo.LastInfo.DeviceState.Alarm;
        alarmInfo.Imei = deviceInfo.SN_IMEI_ID;
        alarmInfo.GeoIndex = deviceInfo.LastInfo.DeviceState.AlarmGeofenceIndex;

        imageViewAlarm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mMapView.getContext(), EventDetailActivity.class);

                intent.putExtra("alarmInfo", alarmInfo);
                intent.putExtra("needLoad", true);

                // On click the icon hides, the cached device's Alarm code is cleared to 0 and a
                // cancel-alarm broadcast goes out before the detail activity starts, so a later
                // render of this device sees Alarm 0.
                view.setVisibility(View.GONE);

                deviceInfo.LastInfo.DeviceState.Alarm = 0;
                Utility.sendBroadcast("com.meiligao.mtsafe.cancelalarm", mContentView.getContext());

                mMapView.getContext().startActivity(intent);
            }
        });


        // The icon shows only for alarm codes that settingTools reports as emergency.
        if (settingTools.checkIsEmergencyAlarm(deviceInfo.LastInfo.DeviceState.Alarm))
            imageViewAlarm.setVisibility(View.VISIBLE);
        else imageViewAlarm.setVisibility(View.GONE);

        titleUi.setText(deviceInfo.DeviceName);
    }

    /**
     * Compares by reference and returns the position of that exact item; if it is absent the loop
     * runs out and the result equals the item count, e.g. 3 for three items, which is not a valid
     * index.
     */
    public int getItemIndex(MarkerItem myItem) {
        int index = 0;
        for (Object o : this.getAllItem()) {
            if (myItem == o) {
                break;
            }
            index++;
        }
        return index;
    }
}
