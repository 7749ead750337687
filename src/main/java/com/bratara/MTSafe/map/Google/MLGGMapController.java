/*
 * Drives a GoogleMap for the app's map screens, covering camera moves and zoom, markers, circles,
 * polylines, map-type switching and step-by-step marker animation. Coordinates pass through
 * xzPlus.gps2Google before they reach the map, either through getLatLng or by a direct call. The
 * constructor installs the custom info window and a click handler that opens the event detail
 * screen for emergency alarms. It accepts a null map, which isValidMap reports, but the other
 * methods use the map without checking. Subclasses reach the map, context and converter through
 * the protected fields and helpers.
 */
package com.bratara.MTSafe.map.Google;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bratara.MTSafe.EventDetailActivity;
import com.bratara.MTSafe.R;
import com.bratara.MTSafe.SafeApplication;
import com.bratara.MTSafe.common.DateTools;
import com.bratara.MTSafe.common.IconTool;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.common.XZPlus;
import com.bratara.MTSafe.datastructure.AlarmInfoSimple;
import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.datastructure.EnumAlarm;
import com.bratara.MTSafe.datastructure.LatLngInfo;
import com.bratara.MTSafe.datastructure.LocationInfo;
import com.bratara.MTSafe.datastructure.SimpleLocationInfo;
import com.bratara.MTSafe.map.Interface.IMapBaseController;
import com.bratara.MTSafe.map.MeiMapType;

import java.util.List;

/**
 * 地图服务控制
 */
public class MLGGMapController implements IMapBaseController {

    /**
     * changeView does not read these map-type constants; it switches on the literal values 0 to 3.
     */
    public static final int MLG_MAP_TYPE_NONE=1;
    public static final int MLG_MAP_TYPE_NORMAL= 1;
    public static final int MLG_MAP_TYPE_SATELLITE=2;
    public static final int MLG_MAP_VIEW_HYBIRD=0;
    /**
     * Marker kinds chosen by the markerType switch in drawDirectionMarker.
     */
    public static final int MLG_MARKER_TYPE_VEHICEL=1;
    public static final int MLG_MARKER_TYPE_HISTORY=2;
    public static final int MLG_MARKER_TYPE_REALTIME=3;

    protected GoogleMap map;
    protected Context myContext;
    /**
     * Coordinate converter used for the points this controller draws; one instance per controller.
     */
    protected XZPlus xzPlus=new XZPlus();

    /**
     * 构造
     * @param map 控件
     * @param context 上下文
     */
    protected MLGGMapController(GoogleMap map, Context context) {
        this.map = map;
        this.myContext = context;
        if (this.map != null) {
            // Skipped for a null map; callers can use isValidMap before calling methods that
            // dereference it.
            this.map.setInfoWindowAdapter(new CustomInfoWindowAdapter(context));

            this.map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // The snippet is read as an IMEI; a marker of no tracker opens nothing. The event
                    // detail screen opens only when the device's current alarm is an emergency alarm.
                    DeviceInfo deviceInfo= SafeApplication.getInstance().getDeviceByImei(marker.getSnippet());
                    if (deviceInfo == null) {
                        return;
                    }
                    int alarm = deviceInfo.LastInfo.DeviceState.Alarm;
                    if (Utility.checkEmergencyAlarm(alarm)) {
                        Context context = myContext;
                        Intent intent = new Intent(context, EventDetailActivity.class);
                        AlarmInfoSimple alarmInfoSimple = new AlarmInfoSimple();
                        alarmInfoSimple.DeviceName = deviceInfo.DeviceName;
                        alarmInfoSimple.Code = deviceInfo.LastInfo.DeviceState.Alarm;
                        alarmInfoSimple.Imei = deviceInfo.SN_IMEI_ID;
                        alarmInfoSimple.GpsTime = deviceInfo.LastInfo.LastAlarmTime;
                        alarmInfoSimple.Latitude = deviceInfo.LastInfo.LastAlarmLatitude;
                        alarmInfoSimple.Longitude = deviceInfo.LastInfo.LastAlarmLongitude;
                        alarmInfoSimple.GeoIndex = deviceInfo.LastInfo.DeviceState.AlarmGeofenceIndex;
                        intent.putExtra("alarmInfo", alarmInfoSimple);
                        intent.putExtra("needLoad", true);
                        // The alarm is read: cleared locally and the cancel broadcast sent, as the
                        // home screen's alarm label does.
                        deviceInfo.LastInfo.DeviceState.Alarm = 0;
                        Utility.sendBroadcast("com.meiligao.mtsafe.cancelalarm", context);
                        context.startActivity(intent);
                    }
                }
            });
        }
    }

//地图展示
    @Override
    public void panTo(LatLngInfo latlng) {
        // Animated move that keeps the current zoom; panToAndZoom jumps at once instead.
        LatLng latLng = getLatLng(latlng);
        this.map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    @Override
    public void panToAndZoom(LatLngInfo latlng, float zoom) {
        LatLng latLng=getLatLng(latlng);
        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }

    @Override
    public void mapZoomIn() {
        this.map.animateCamera(CameraUpdateFactory.zoomIn());
    }

    @Override
    public void mapZoomOut() {
        this.map.animateCamera(CameraUpdateFactory.zoomOut());
    }

    @Override
    public void mapZoomTo(float zoom) {
        this.map.animateCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    @Override
    public boolean isValidMap() {
        return this.map != null;
    }

//物品展示
    @Override
    public Marker drawDefaultMarker(LatLngInfo latlng) {
        return this.map.addMarker(new MarkerOptions()
                .position(getLatLng(latlng)));
    }

    @Override
    public Marker drawCustomerMarker(LatLngInfo latlng, int markerResourceID) {
        return this.map.addMarker(new MarkerOptions()
                .position(getLatLng(latlng))
                .icon(BitmapDescriptorFactory.fromResource(markerResourceID)));
    }

    @Override
    public Marker drawCustomerMarker(LatLngInfo latlng, int markerResourceID, String title) {
        return this.map.addMarker(new MarkerOptions()
                .position(getLatLng(latlng))
                .title(title)
                .icon(BitmapDescriptorFactory.fromResource(markerResourceID)));
    }

    /**
     * 在地图上绘制方向标记
     */
    @Override
    public Marker drawDirectionMarker(LocationInfo lastInfo, int markerType) {
        return this.drawDirectionMarker(lastInfo,markerType,true);
    }

    /**
     * 在地图上绘制方向标记
     */
    @Override
    public Marker drawDirectionMarker(LocationInfo lastInfo, int markerType, boolean revise) {
        int direction = lastInfo.GpsInfo.Direction;
        LatLngInfo latlng=lastInfo.getLatLngInfo();
        LatLng latLng;
        // Both branches end in xzPlus.gps2Google, since getLatLng delegates to it, so revise
        // yields the same position either way.
        if(revise)
            latLng=xzPlus.gps2Google(latlng);
        else
            latLng=getLatLng(latlng);
        int resourceId;
        // Default title: a speed of 30, for example, gives a title starting "30km/h " followed by
        // the converted GPS time. Only the vehicle and default cases replace it.
        String title= lastInfo.GpsInfo.Speed + "km/h " + DateTools.stringToTimeZone("yyyy-MM-dd HH:mm:ss", lastInfo.GpsInfo.GPSTime);
        String snippet="";
        switch (markerType){
            // Vehicle markers get the fixed icon, the tracker name as title and a comma-separated
            // snippet of the CheckOnline value, speed and GPS time. The alarm text is appended
            // only when the alarm code differs from NoAlarm.
            case MLG_MARKER_TYPE_VEHICEL:
                resourceId = R.drawable.boy;
                snippet = lastInfo.DeviceState.CheckOnline + "," + lastInfo.GpsInfo.Speed + "km/h," + DateTools.stringToTimeZone("yyyy-MM-dd HH:mm:ss", lastInfo.GpsInfo.GPSTime);
                title=lastInfo.DeviceState.TrackerName;
                if (lastInfo.DeviceState.Alarm != EnumAlarm.NoAlarm.getValue()) {
                    snippet += "," + myContext.getResources().getString(Utility.getAlarmString(lastInfo.DeviceState.Alarm));
                }
                break;
            // History and realtime markers only pick an arrow icon by direction; they keep the
            // speed-and-time title and get no snippet.
            case MLG_MARKER_TYPE_HISTORY:
                resourceId=IconTool.getRealTimeDirectionMarker(direction);
                break;
            case MLG_MARKER_TYPE_REALTIME:
                resourceId = IconTool.getRealTimeDirectionMarker(direction);
                break;
            // Any other markerType is drawn the same way as a vehicle.
            default:
                    resourceId = R.drawable.boy;
                    snippet = lastInfo.DeviceState.CheckOnline + "," + lastInfo.GpsInfo.Speed + "km/h," + DateTools.stringToTimeZone("yyyy-MM-dd HH:mm:ss", lastInfo.GpsInfo.GPSTime);
                    title=lastInfo.DeviceState.TrackerName;
                    if (lastInfo.DeviceState.Alarm != EnumAlarm.NoAlarm.getValue()) {
                        snippet += "," + myContext.getResources().getString(Utility.getAlarmString(lastInfo.DeviceState.Alarm));
                    }
                break;

        }

        MarkerOptions options=new MarkerOptions()
                .position(latLng)
                .title(title)
                .icon(BitmapDescriptorFactory.fromResource(resourceId));
        // An empty snippet is left unset, so history and realtime markers carry no snippet text.
        if(!snippet.equals(""))
            options.snippet(snippet);
        return this.map.addMarker(options);
    }

    /**
     * 在地图上绘制方向标记
     */
    @Override
    public Marker drawDirectionMarker(LocationInfo lastInfo, int markerType, boolean revise, String carNames) {
        Marker myMarker = drawDirectionMarker(lastInfo, markerType, revise);
        // carNames must be non-null. An empty string falls back to the tracker name, which the
        // vehicle case has already set as the title.
        if (carNames.equals(""))
            myMarker.setTitle(lastInfo.DeviceState.TrackerName);
        else
            myMarker.setTitle(carNames);
        return myMarker;
    }

    @Override
    public Marker drawHistoryDirectionMarker(SimpleLocationInfo lastInfo) {
        int direction =lastInfo.Direction;

        LatLng latLng = xzPlus.gps2Google(new LatLngInfo(lastInfo.Latitude, lastInfo.Longitude));
        int resourceId = IconTool.getRealTimeDirectionMarker(direction);
        // Anchored at the icon's center rather than the default bottom-center, so the direction
        // arrow sits on the point itself.
        return this.map.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(resourceId))
                .anchor(0.5f,0.5f));
    }

    @Override
    public Circle drawCircle(LatLngInfo lastInfo,boolean revise,boolean dragable,int radius) {

        xzPlus.gps2Google(lastInfo);
        // Stroke and fill share one green RGB value. The fill's 0x8c alpha is 140 of 255, so the
        // fill is partly transparent. radius is in meters, as CircleOptions takes it.
        CircleOptions opt = new CircleOptions()
                .radius(radius)
                .strokeColor(Color.parseColor("#ff589027"))
                .fillColor(Color.parseColor("#8c589027"))
                .strokeWidth(1)
                .center(xzPlus.gps2Google(lastInfo));

        return this.map.addCircle(opt);
    }

    @Override
    public Polyline drawPolyline(List<LatLngInfo> points) {
        // Uses the map's default polyline color and width and leaves the camera where it is.
        PolylineOptions rectOptions = new PolylineOptions();
        for (LatLngInfo item :
                points) {
            LatLng latLng = getLatLng(item);
            rectOptions.add(latLng);
        }
        return this.map.addPolyline(rectOptions);
    }

    @Override
    public Polyline drawPolyline(List<LatLngInfo> points, int color, int width) {
        // Collects every point into bounds so the camera can fit the whole line once it is drawn.
        LatLngBounds.Builder builder=new LatLngBounds.Builder();
        PolylineOptions rectOptions = new PolylineOptions();
        for (LatLngInfo item :
                points) {
            rectOptions.add(getLatLng(item));
            builder.include(getLatLng(item));
        }
        rectOptions.width(width);
        rectOptions.color(color);
        Polyline pl = this.map.addPolyline(rectOptions);

        // With an empty list, build() throws IllegalStateException after the empty polyline has
        // already been added. The 20 is the padding in pixels around the fitted bounds.
        LatLngBounds latLngBounds=builder.build();
        this.map.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 20));
        return pl;
    }

    /**
     * 获取google地图
     */
    public com.google.android.gms.maps.GoogleMap getMap() {
        return this.map;
    }

    protected LatLng getLatLng(LatLngInfo latlng) {
        return xzPlus.gps2Google(latlng);
    }

    //实时移动
    protected void animateMarker(final Marker marker, final LatLng toPosition,
                                 final boolean hideMarker,final long dura) {
        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one, such as the main thread; each frame reposts itself there.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = this.map.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        // The start position comes from a screen-point round trip of the marker's position through
        // the current projection.
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        // One millisecond less than the requested duration. For example, dura 1001 gives 1000, so
        // after 500 ms t is 0.5 and the marker sits midway between start and target.
        final long duration = dura -1;
        final Interpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // LinearInterpolator returns its input, so t grows with time and can pass 1 on the
                // last frame; the else branch then snaps the marker to the exact target.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                LatLng latLng = new LatLng(lat, lng);
                marker.setPosition(latLng);

                Point point= proj.toScreenLocation(latLng);

                // When the interpolated point falls outside the screen rectangle, the camera
                // recenters on it so the moving marker stays in view.
                if (point.x < 0 || point.y < 0 || point.x > Utility.getScreenWidth(myContext) || point.y > Utility.getScreenHeight(myContext)) {
                    map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                }
                if (t < 1.0){
                    // About 16 ms between frames, roughly 60 steps per second.
                    handler.postDelayed(this, 16);
                } else {
                    marker.setPosition(toPosition);
                    // hideMarker sets only the final visibility; the marker's visibility is left
                    // untouched while it moves.
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }

    @Override
    public void changeView(int viewID) {
        // 0 selects hybrid, 1 none, 2 normal and 3 satellite; any other value leaves the map type
        // unchanged.
        switch (viewID) {
            case 0:
                this.map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case 1:
                this.map.setMapType(GoogleMap.MAP_TYPE_NONE);
                break;
            case 2:
                this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 3:
                this.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
        }
    }

    @Override
    public void resizeMap() {

    }

    @Override
    public void showControlBar(int barType) {
        if (barType == MeiMapType.TYPE_CONTROLBAR_NONE || barType == MeiMapType.TYPE_CONTROLBAR_ZOOM
                || barType != MeiMapType.TYPE_CONTROLBAR_VIEW) {
        }
    }

}
