/*
 * Shows vehicles as direction markers and lets the user set one circular geofence on a Baidu map.
 * Each vehicle marker is stored in trackerOverlays under its SN_IMEI_ID. Showing a vehicle
 * replaces its old marker, while the update methods only move markers that are already stored. The
 * geofence circle is created by the first setDrawGeofence call and moved or resized by later
 * calls. Each redraw of the circle moves item 0 of mMarker, recenters the map and reports the
 * fence through the callback from setAfterDrawGeofence, so that callback must be set before the
 * circle is redrawn.
 */
package com.bratara.MTSafe.map.Baidu;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.bratara.MTSafe.R;
import com.bratara.MTSafe.common.FormatTools;
import com.bratara.MTSafe.common.IconTool;
import com.bratara.MTSafe.common.XZPlus;
import com.bratara.MTSafe.datastructure.AlarmInfoSimple;
import com.bratara.MTSafe.datastructure.LatLngInfo;
import com.bratara.MTSafe.datastructure.LocationInfo;
import com.bratara.MTSafe.map.Baidu.DataStructure.Circle;
import com.bratara.MTSafe.map.Baidu.DataStructure.Marker;
import com.bratara.MTSafe.map.Baidu.DataStructure.MarkerItem;
import com.bratara.MTSafe.map.Interface.IMapMonitorController;
import com.bratara.MTSafe.map.MeiMapType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MLGBMapDrawGeoController extends MLGBMapController implements IMapMonitorController {
    /**
     * Stays null until the first setDrawGeofence call, and getGeofenceInfo reads it, so that call
     * must come first.
     */
    private Circle mCircleGeofence;

    // mapView 要画的图形
    private Map<String, MarkerItem> trackerOverlays = new HashMap<String, MarkerItem>();

    /**
     * Single overlay holding the marker items and their popup window; the geofence redraw listener
     * moves its item 0.
     */
    private Marker mMarker;

    /**
     * Called on every redraw of the geofence circle with latitude, longitude and radius.
     */
    private CallbackListener mCallbackAfterDrawGeo;
    public MLGBMapDrawGeoController(MapView mapView, Context context) {
        super(mapView, context);
        // 可拖动多个点的marker
        mMarker = new Marker(context.getResources().getDrawable(R.drawable.center_point), mapView, new PopupOverlay(mMapView,
                new PopupClickListener() {

                    @Override
                    public void onClickedPopup(int index) {

                    }
                }), MeiMapType.TYPE_CONTROLLER_DRAWGEO);
        // Added right away so items can be drawn; setDrawGeofence later moves it above the circle.
        mapView.getOverlays().add(mMarker);
    }

    @Override
    public void showOneAlarmMarker(AlarmInfoSimple alarmInfo, boolean isShowTrack) {
    }

    @Override
    public void setAfterDrawGeofence(CallbackListener callback) {
        mCallbackAfterDrawGeo = callback;
    }

    @Override
    public Marker getMarker() {
        return mMarker;
    }

    @Override
    public void removeVehiclesOnMap(List<LocationInfo> locationInfos) {
        for (LocationInfo locationInfo : locationInfos) {
            String imei = locationInfo.SN_IMEI_ID;
            // IMEIs with no marker are skipped, and the map is refreshed once after the loop
            // instead of once per vehicle.
            if (trackerOverlays.containsKey(imei)) {
                trackerOverlays.get(imei).hide();
                trackerOverlays.remove(imei);
            }
        }

        this.mMapView.refresh();
    }

    @Override
    public void showVehicleByImei(String imei) {
        mMarker.hidePopWindow();
        MarkerItem marker = trackerOverlays.get(imei);
        // An empty IMEI fits the view to every stored vehicle; any other IMEI centers on that
        // vehicle at zoom 15 and opens its popup.
        if (!imei.equals("")) {
            GeoPoint point = marker.getCenter();
            mMapController.setCenter(point);
            mMapController.setZoom(15f);
            int index = mMarker.getItemIndex(marker);
            mMarker.showPopWindow(index);
        } else {
            List<LatLngInfo> latLngs = new ArrayList<LatLngInfo>();
            for (Iterator iter = trackerOverlays.keySet().iterator(); iter.hasNext(); ) {
                Object key = iter.next();
                GeoPoint point = trackerOverlays.get(key).getCenter();
                // GeoPoint holds integer microdegrees, so 39915000 / 1e6 gives 39.915 degrees.
                latLngs.add(new LatLngInfo(point.getLatitudeE6() / 1e6, point.getLongitudeE6() / 1e6));
            }
            boundCenter(latLngs);
        }
    }

    /**
     * Replaces any existing marker for the IMEI and copies its old title into TrackerName first,
     * so the displayed name carries over to the new marker. If drawDirectionMarker returns null,
     * the old marker is already gone and nothing is stored.
     */
    private void showOneVehicleOnMap(LocationInfo locationInfo, boolean isCentre, String lable, boolean isHeadText) {
        if (trackerOverlays.containsKey(locationInfo.SN_IMEI_ID)) {
            // 更新车辆信息顺便将以前的车的名称带过来
            locationInfo.DeviceState.TrackerName = trackerOverlays.get(locationInfo.SN_IMEI_ID).getTitle();
            trackerOverlays.get(locationInfo.SN_IMEI_ID).hide();
            trackerOverlays.remove(locationInfo.SN_IMEI_ID);
        }

        MarkerItem marker = drawDirectionMarker(locationInfo, MLG_MARKER_TYPE_VEHICEL, true, lable);
        if (marker == null)
            return;
        // 把该车辆的overlay放到map上
        trackerOverlays.put(locationInfo.SN_IMEI_ID, marker);
        // 地图中心到车
        if (isCentre) {
            mMapController.setCenter(marker.getCenter());
            mMapController.setZoom(15f);
            // The map is refreshed only when it is recentered.
            this.mMapView.refresh();
        }
    }

    @Override
    public void showOneVehicleOnMap(LocationInfo locationInfo, boolean isCentre) {
        showOneVehicleOnMap(locationInfo, isCentre, "", false);
    }

    @Override
    public void showOneVehicleOnMap(LocationInfo locationInfo, boolean isCentre, float zoomLevel) {
        showOneVehicleOnMap(locationInfo, isCentre);
        // The zoom runs after the helper's fixed zoom of 15, so zoomLevel wins when isCentre is
        // true.
        mapZoomTo(zoomLevel);
    }

    @Override
    public void showOneVehicleOnMap(LocationInfo locationInfo, boolean isCentre, float zoomLevel, boolean isHeadTex) {
        showOneVehicleOnMap(locationInfo, isCentre, "", isHeadTex);
        mapZoomTo(zoomLevel);
    }

    @Override
    public void showOneVehicleOnMap(LocationInfo locationInfo, boolean isCentre, float zoomLevel, String lable) {
        showOneVehicleOnMap(locationInfo, isCentre, lable, false);
        mapZoomTo(zoomLevel);
    }

    @Override
    public void showVehiclesOnMap(List<LocationInfo> locationInfos, boolean isFit) {
        List<LatLngInfo> latLngs = new ArrayList<LatLngInfo>();
        // Everything is cleared first, so vehicles missing from the list disappear.
        removeAllVehicles();

        for (LocationInfo locationInfo : locationInfos) {
            showOneVehicleOnMap(locationInfo, false);
            LatLngInfo latLngInfo = locationInfo.getLatLngInfo();

            // List.contains compares with LatLngInfo.equals, so vehicles at the same position add
            // only one point to fit.
            if (!latLngs.contains(latLngInfo)) {
                latLngs.add(latLngInfo);
            }
        }

        if (isFit) {
            // Two or more distinct points set the view by bounds, one point is panned to, and an
            // empty list leaves the view unchanged.
            if (latLngs.size() > 1) {
                List<LatLngInfo> lists = new ArrayList<LatLngInfo>();
                for (LatLngInfo latLngInfo : latLngs) {
                    lists.add(latLngInfo);
                }
                boundCenter(lists);
            } else if (latLngs.size() == 1) {
                panTo(latLngs.get(0));
            }
        }

    }


    @Override
    public void updateVehicles(List<LocationInfo> locationInfos) {
        for (LocationInfo locationInfo : locationInfos) {
            // 不在当前点也不看详细不用更新
            if (trackerOverlays.containsKey(locationInfo.SN_IMEI_ID)) {
                updateMarker(locationInfo);
            }
        }
    }

    @Override
    public void updateVehicle(LocationInfo locationInfo) {
        // 不在当前点也不看详细不用更新
        if (trackerOverlays.containsKey(locationInfo.SN_IMEI_ID)) {
            updateMarker(locationInfo);
        }
    }

    /**
     * Moves and re-icons the stored marker in place instead of recreating it. Callers must first
     * check that the IMEI is in trackerOverlays. Passing false to setCenter and setIcon defers
     * drawing to the single marker.refresh() call below.
     */
    private MarkerItem updateMarker(LocationInfo lastInfo) {
        MarkerItem marker = trackerOverlays.get(lastInfo.SN_IMEI_ID);
        marker.setSnippet(lastInfo.SN_IMEI_ID);
        LatLngInfo info = lastInfo.getLatLngInfo();
        GeoPoint locationPoint = mXzplus.gps2Baidu(info);
        marker.setCenter(locationPoint, false);

        // 获取该点的方向(转向)
        int direction = lastInfo.GpsInfo.Direction;
        // The icon comes from the GPS heading in Direction.
        Drawable drawable = mContext.getResources().getDrawable(IconTool.getRealTimeDirectionMarker(direction));
        marker.setIcon(drawable, false);

        if (mMarker.isShownPopWin()) {
            // Hiding and showing again redraws an open popup at the marker's new position.
            mMarker.hidePopWindow();
            mMarker.showPopWindow();
        }

        marker.refresh();
        resizeMap();

        return marker;
    }

    @Override
    public void showIsReviseMarkers(boolean isChecked) {

    }

    @Override
    public void enabledMyLocation(boolean isFollow) {

    }

    @Override
    public void removeAllVehicles() {
        // Drops every stored marker and clears the items from the shared overlay.
        trackerOverlays.clear();
        mMarker.removeAll();
        this.mMapView.refresh();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void setDrawGeofence(double latitude, double longitude, int raduis) {
        // Only the first call creates the circle, centers the map and zooms to 13; later calls
        // move and resize the circle and keep the current view.
        if (mCircleGeofence == null) {
            mCircleGeofence = drawCircle(new LatLngInfo(latitude, longitude), false, true, raduis);
            // Removing and re-adding puts mMarker after the circle in the overlay list, so the
            // markers are drawn on top of the circle.
            mMapView.getOverlays().remove(mMarker);
            mMapView.getOverlays().add(mMarker);
            mMapView.refresh();
            mCircleGeofence.setOnRedrawListener(new Circle.OnRedrawListener() {

                @Override
                public void redrawCenter(GeoPoint center) {
                    ((MarkerItem) mMarker.getItem(0)).setCenter(center, true);
                    XZPlus xzplus = new XZPlus();
                    LatLngInfo latLngInfo = xzplus.baidu2Gps(center);
                    mMapController.setCenter(center);

                    // The center is passed back through baidu2Gps so the callback gets the same
                    // kind of coordinates setDrawGeofence receives.
                    mCallbackAfterDrawGeo.callbackAfterDrawGeo(latLngInfo.lat(), latLngInfo.lng(), mCircleGeofence.getRadius());
                }
            });

            mMapController.setCenter(mCircleGeofence.getCenter());
            mMapController.setZoom(13f);
        } else {
            GeoPoint newCenter = mXzplus.gps2Baidu(new LatLngInfo(latitude, longitude));
            mCircleGeofence.setRaduisAndCenter(newCenter, raduis);
        }
        // The colours are applied again on every call, after creation or after a move.
        mCircleGeofence.setStrokeColor(mContext.getResources().getColor(R.color.cyan));
        mCircleGeofence.setFillColor(mContext.getResources().getColor(R.color.cyan_44));
    }


    @Override
    public String[] getGeofenceInfo() {
        // Fills latitude and longitude with six decimals (for example 39.9 becomes "39.900000")
        // and the radius as a string.
        String[] info = new String[4];
        LatLngInfo latLngInfo = mXzplus.baidu2Gps(mCircleGeofence.getCenter());
        info[0] = FormatTools.decimalFormator(latLngInfo.lat(), "###.000000");
        info[1] = FormatTools.decimalFormator(latLngInfo.lng(), "###.000000");
        info[2] = String.valueOf(mCircleGeofence.getRadius());
        return info;
    }

}
