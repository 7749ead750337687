/*
 * Shows live positions of tracked devices on a Baidu map. Each device gets one MarkerItem, keyed
 * by SN_IMEI_ID in trackerOverlays and grouped under the shared Marker overlay, which also owns
 * the single pop window. One shared Circle shows either the accuracy of a fix without valid GPS or
 * a geofence, so whichever call ran last sets its centre and radius. showVehiclesOnMap clears and
 * redraws all devices, showOneVehicleOnMap replaces one, and updateVehicle(s) only move devices
 * already in the map. Whenever the circle is shown, mMarker is removed and re-added so it sits
 * after the circle in the overlay list.
 */
package com.bratara.MTSafe.map.Baidu;

import android.content.Context;
import android.os.Handler;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.bratara.MTSafe.R;
import com.bratara.MTSafe.datastructure.AlarmInfoSimple;
import com.bratara.MTSafe.datastructure.LatLngInfo;
import com.bratara.MTSafe.datastructure.LocationInfo;
import com.bratara.MTSafe.map.Baidu.DataStructure.Circle;
import com.bratara.MTSafe.map.Baidu.DataStructure.Marker;
import com.bratara.MTSafe.map.Baidu.DataStructure.MarkerItem;
import com.bratara.MTSafe.map.Interface.IMapMonitorController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MLGBMapMonitorController extends MLGBMapController implements IMapMonitorController {

    private Marker mMarker;
    private Circle mCircle;
    /**
     * Key is the device SN_IMEI_ID; the value is that device's marker item, replaced on redraw and
     * moved on update.
     */
    private Map<String, MarkerItem> trackerOverlays = new HashMap<String, MarkerItem>();

    public MLGBMapMonitorController(MapView mapView, Context context) {
        super(mapView, context);

        // Created and shown at once, then reused for accuracy circles and the geofence, so it is
        // not null after construction.
        mCircle = new Circle(mapView);
        mCircle.show();

        // Added after the circle, which puts the marker overlay later in the overlay list.
        mMarker = new Marker(context.getResources().getDrawable(R.drawable.center_point), mapView);
        mapView.getOverlays().add(mMarker);
    }

    public Marker getMarker() {
        return this.mMarker;
    }

    public void setAfterDrawGeofence(CallbackListener callbackListener) {

    }

    /**
     * 删除对象
     *
     * @param vehicleModels
     */
    public void removeVehiclesOnMap(List<LocationInfo> vehicleModels) {

        // IDs not present are skipped, and the map is refreshed once after all removals.
        for (LocationInfo locationInfo : vehicleModels) {
            String imei = locationInfo.SN_IMEI_ID;
            if (trackerOverlays.containsKey(imei)) {
                trackerOverlays.get(imei).hide();
                trackerOverlays.remove(imei);
            }
        }
        mMapView.refresh();
    }

    public void showVehicleByImei(String trackerSN) {
        mMarker.hidePopWindow();

        // A non-empty ID must be in trackerOverlays, or trackerOverlay is null and getCenter
        // throws; the pop window opens on that item's index within mMarker.
        MarkerItem trackerOverlay = trackerOverlays.get(trackerSN);
        if (!trackerSN.equals("")) {
            GeoPoint gp = trackerOverlay.getCenter();

            mMapController.setCenter(gp);
            mMapController.setZoom(15.0f);

            int index = mMarker.getItemIndex(trackerOverlay);
            mMarker.showPopWindow(index);
        } else {
            // An empty ID fits the view to every device; centres are microdegree GeoPoints divided
            // by 1e6, so 39915000 becomes 39.915.
            List<LatLngInfo> points = new ArrayList<LatLngInfo>();

            Iterator iter = trackerOverlays.keySet().iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                GeoPoint geoPoint = trackerOverlays.get(key).getCenter();
                points.add(new LatLngInfo(geoPoint.getLatitudeE6() / 1e06, geoPoint.getLongitudeE6() / 1e06));
            }

            boundCenter(points);
        }
    }

    private void showOneVehicleOnMap(LocationInfo locationInfo, boolean needBound, String address, boolean isShowPop) {
        // A redraw keeps the old marker's title by copying it into TrackerName before the old item
        // is hidden and removed.
        if (trackerOverlays.containsKey(locationInfo.SN_IMEI_ID)) {
            locationInfo.DeviceState.TrackerName = trackerOverlays.get(locationInfo.SN_IMEI_ID).getTitle();
            trackerOverlays.get(locationInfo.SN_IMEI_ID).hide();
            trackerOverlays.remove(locationInfo.SN_IMEI_ID);
        }

        MarkerItem trackerOverlay = drawDirectionMarker(locationInfo, MLG_MARKER_TYPE_VEHICEL, true, address);
        // If no marker is drawn the device is left out of trackerOverlays, since its old item was
        // already removed.
        if (trackerOverlay == null)
            return;

        Handler handler;
        // The pop window opens 200 ms later through a Handler on the calling thread's Looper,
        // after the new item is in place.
        if (isShowPop) {
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    mMarker.showPopWindow();
                }
            }, 200);
        }

        // Without a valid GPS fix the circle shows the GSM accuracy, truncated to int, around the
        // marker; a valid fix hides the circle, including a geofence drawn on it earlier.
        if (!locationInfo.GpsInfo.GPSValid) {
            mCircle.show();
            mCircle.setCenter(trackerOverlay.getCenter());
            mCircle.setRadius((int) locationInfo.GSMBaseInfo.Accuracy);
            mMapView.getOverlays().remove(mMarker);
            mMapView.getOverlays().add(mMarker);
        } else {
            mCircle.hide();
        }

        trackerOverlays.put(locationInfo.SN_IMEI_ID, trackerOverlay);

        // needBound centres on the device at zoom 15; overloads that take zoomLevel change the
        // zoom afterwards with mapZoomTo.
        if (needBound) {
            mMapController.setCenter(trackerOverlay.getCenter());
            mMapController.setZoom(15.0f);
            mMapView.refresh();
        }
    }

    public void showOneAlarmMarker(AlarmInfoSimple alarmInfoSimple, boolean animateTo) {
        LatLngInfo latLngInfo = new LatLngInfo(alarmInfoSimple.Latitude, alarmInfoSimple.Longitude);
        // The alarm marker is not stored in trackerOverlays, and pop windows are switched off on
        // mMarker; animateTo centres on it at zoom 18.
        MarkerItem marker = drawCustomerMarker(latLngInfo, R.drawable.alarm_detail);
        mMarker.setNeedShowPopWin(false);

        if (!alarmInfoSimple.GpsValid) {
            mCircle.show();
            mCircle.setCenter(marker.getCenter());
            mCircle.setRadius(alarmInfoSimple.Accuracy);
            mMapView.getOverlays().remove(mMarker);
            mMapView.getOverlays().add(mMarker);
        } else {
            mCircle.hide();
        }

        if (animateTo) {
            mMapController.setCenter(marker.getCenter());
            mMapController.setZoom(18.0f);
            mMapView.refresh();
        }
    }

    public void showOneVehicleOnMap(LocationInfo locationInfo, boolean needBound) {
        // Defaults to no address and a shown pop window.
        showOneVehicleOnMap(locationInfo, needBound, "", true);
    }

    public void showOneVehicleOnMap(LocationInfo locationInfo, boolean needBound, float zoomLevel) {
        showOneVehicleOnMap(locationInfo, needBound);
        mapZoomTo(zoomLevel);
    }

    public void showOneVehicleOnMap(LocationInfo locationInfo, boolean needBound, float zoomLevel, boolean isShowPop) {
        showOneVehicleOnMap(locationInfo, needBound, "", isShowPop);
        mapZoomTo(zoomLevel);
    }

    /**
     * Passes the address and never shows the pop window.
     */
    public void showOneVehicleOnMap(LocationInfo locationInfo, boolean isBound, float zoomLevel, String address) {
        showOneVehicleOnMap(locationInfo, isBound, address, false);
        mapZoomTo(zoomLevel);
    }

    public void showVehiclesOnMap(List<LocationInfo> vehicleModels, boolean isBound) {
        List<LatLngInfo> boundPoints = new ArrayList<LatLngInfo>();
        // All existing markers go first, so devices missing from the list disappear from the map.
        removeAllVehicles();

        for (LocationInfo locationInfo : vehicleModels) {
            showOneVehicleOnMap(locationInfo, false);

            LatLngInfo latLng = locationInfo.getLatLngInfo();
            // Repeated positions are skipped with List.contains, and the number of points left
            // decides the view: two or more fit the bounds, one pans to it, none leaves the view
            // unchanged.
            if (!boundPoints.contains(latLng))
                boundPoints.add(latLng);
        }

        if (isBound) {
            if (boundPoints.size() > 1) {
                List<LatLngInfo> pointList = new ArrayList<LatLngInfo>();
                for (LatLngInfo latLng : boundPoints) {
                    pointList.add(latLng);
                }
                boundCenter(pointList);
            } else if (boundPoints.size() == 1) {
                panTo(boundPoints.get(0));
            }
        }
    }

    public void updateVehicles(List<LocationInfo> vehicleModels) {
        // Devices not yet shown are ignored; showOneVehicleOnMap or showVehiclesOnMap must add
        // them first.
        for (LocationInfo locationInfo : vehicleModels) {
            if (trackerOverlays.containsKey(locationInfo.SN_IMEI_ID)) {
                updateMarker(locationInfo);
            }
        }
    }

    @Override
    public void updateVehicle(LocationInfo locationInfo) {
        if (trackerOverlays.containsKey(locationInfo.SN_IMEI_ID)) {
            updateMarker(locationInfo);
        }
    }

    /**
     * Callers check that the ID is in trackerOverlays; the existing item is moved rather than
     * redrawn, and its snippet is reset to the ID.
     */
    private MarkerItem updateMarker(LocationInfo lastInfo) {
        MarkerItem marker = trackerOverlays.get(lastInfo.SN_IMEI_ID);
        marker.setSnippet(lastInfo.SN_IMEI_ID);
        LatLngInfo point = lastInfo.getLatLngInfo();

        GeoPoint locationPoint = mXzplus.gps2Baidu(point);
        marker.setCenter(locationPoint, false);

        if (!lastInfo.GpsInfo.GPSValid) {
            mCircle.show();
            mCircle.setCenter(marker.getCenter());
            mCircle.setRadius((int) lastInfo.GSMBaseInfo.Accuracy);
            mMapView.getOverlays().remove(mMarker);
            mMapView.getOverlays().add(mMarker);
        } else {
            mCircle.hide();
        }

        // Closing and reopening the pop window makes it follow the moved item.
        if (mMarker.isShownPopWin()) {
            mMarker.hidePopWindow();
            mMarker.showPopWindow();
        }

        marker.refresh();

        resizeMap();

        return marker;
    }

    public void showIsReviseMarkers(boolean isShow) {

    }

    /**
     * Empties the map, closes the pop window and removes every item from mMarker, leaving the
     * circle as it was.
     */
    public void removeAllVehicles() {
        this.trackerOverlays.clear();

        mMarker.hidePopWindow();
        mMarker.removeAll();

        mMapView.refresh();
    }

    public boolean isValid() {
        return true;
    }

    @Override
    public void enabledMyLocation(boolean isEnable) {
    }

    /**
     * mCircle exists from construction (it also shows a fix's accuracy), so the circle is moved to
     * the given centre and radius, shown, and the map centres on it at zoom 13.
     */
    @Override
    public void setDrawGeofence(double lat, double lng, int radius) {
        // With no circle, a new one is drawn, mMarker is moved after it in the overlay list and
        // given the circle's centre.
        if (mCircle == null) {
            mCircle = this.drawCircle(new LatLngInfo(lat, lng), false, true, radius);
            mMapView.getOverlays().remove(mMarker);
            mMapView.getOverlays().add(mMarker);
            mMarker.setCenter(mCircle.getCenter());
            mMapView.refresh();

            mMapController.setCenter(mCircle.getCenter());
            mMapController.setZoom(13.0f);
        } else {
            // The centre arrives in GPS coordinates and is converted with gps2Baidu, while the
            // radius passes through unchanged.
            mCircle.setRaduisAndCenter(mXzplus.gps2Baidu(new LatLngInfo(lat, lng)), radius);
            mCircle.show();
            mMapController.setCenter(mCircle.getCenter());
            mMapController.setZoom(13.0f);
            mMapView.refresh();
        }

    }

    /**
     * Returns latitude and longitude in degrees, the radius and a fixed fourth string, all as
     * text; because the circle is shared, after a non-GPS fix moves it these values describe that
     * fix rather than the fence.
     */
    public String[] getGeofenceInfo() {
        String[] arr = new String[4];
        arr[0] = String.valueOf(mCircle.getCenter().getLatitudeE6() / 1e6);
        arr[1] = String.valueOf(mCircle.getCenter().getLongitudeE6() / 1e6);
        arr[2] = String.valueOf(mCircle.getRadius());
        arr[3] = "dddd";
        return arr;
    }
}
