/*
 * Manages a Google map showing tracked vehicles, alarm points and an editable geofence circle.
 * Each vehicle marker is stored under its IMEI in trackerOverlays. When a position is not
 * GPS-valid, an accuracy circle is drawn and linked to the marker in gsmCircleMap; the show,
 * update and remove methods keep both maps in step. The geofence exists only after
 * setDrawGeofence, which also installs the click listeners that move it. removeAllVehicles clears
 * the whole map and drops the geofence, so setDrawGeofence must run again before getGeofenceInfo.
 */
package com.bratara.MTSafe.map.Google;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.bratara.MTSafe.R;
import com.bratara.MTSafe.common.FormatTools;
import com.bratara.MTSafe.datastructure.AlarmInfoSimple;
import com.bratara.MTSafe.datastructure.LatLngInfo;
import com.bratara.MTSafe.datastructure.LocationInfo;
import com.bratara.MTSafe.map.Interface.IMapMonitorController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MLGGMapMonitorController extends MLGGMapController 
    implements IMapMonitorController
{
    /**
     * Maps each vehicle's IMEI to its marker. Only vehicles drawn through showOneVehicleOnMap are
     * put here, so the alarm marker is never updated or removed by IMEI.
     */
    private Map<String, Marker> trackerOverlays = new HashMap<String, Marker>();
    /**
     * Maps a marker to the accuracy circle drawn for it when its position is not GPS-valid.
     */
    private Map<Marker, Circle> gsmCircleMap = new HashMap<Marker, Circle>();
    /**
     * Receives the new geofence center and radius after a map click moves the circle; while it is
     * null, clicks are ignored.
     */
    private CallbackListener mCallbackAfterDrawGeo;
    /**
     * The editable geofence circle. It stays null until the first setDrawGeofence and is reset to
     * null by removeAllVehicles.
     */
    private Circle mCircleGeofence;

    
    public MLGGMapMonitorController(GoogleMap gMap, Context context)
    {
        super(gMap, context);
    }


    /**
     * Installs CustomInfoWindowAdapter to render the bubbles of this map's markers. It does
     * nothing if the map is null.
     */
    public void initAdapter()
    {
        if (map != null)
        {
            map.setInfoWindowAdapter(
                new CustomInfoWindowAdapter(myContext));
        }
    }

    
    /**
     * @brief 设置绘制围栏后的回调函数
     */
    @Override
    public void setAfterDrawGeofence(CallbackListener callbackListener)
    {
        mCallbackAfterDrawGeo = callbackListener;
    }
    
    
    /**
     * Removes the marker and any accuracy circle of each listed vehicle and forgets its IMEI.
     * IMEIs not on the map are skipped.
     */
    @Override
    public void removeVehiclesOnMap(List<LocationInfo> locationInfos)
    {
        for ( LocationInfo locationInfo : locationInfos )
        {
            String imei = locationInfo.SN_IMEI_ID;
            if ( trackerOverlays.containsKey(imei) )
            {
                Marker marker = trackerOverlays.get(imei);
                Circle circle = gsmCircleMap.get(marker);
                if ( circle != null )
                {
                    circle.remove();
                }
                gsmCircleMap.remove(marker);
                marker.remove();
                trackerOverlays.remove(imei);
            }
        }
    }


    /**
     * A non-empty IMEI centres the camera on that vehicle at zoom 15 and opens its bubble. An
     * empty string fits the camera to all tracked vehicles instead.
     */
    @Override
    public void showVehicleByImei(String imei)
    {
        if (!imei.equals(""))
        {
            map.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    trackerOverlays.get(imei).getPosition(), 15));
            trackerOverlays.get(imei).showInfoWindow();
        }
        else
        {
            // Bounds cover every tracked marker, with 60 pixels of padding when applied.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            Iterator<String> iter = trackerOverlays.keySet().iterator();
            while(iter.hasNext())
            {
                Object key = iter.next();
                Marker val = trackerOverlays.get(key);
                builder.include(val.getPosition());
            }

            LatLngBounds latLngBounds = builder.build();
            map.moveCamera(
                CameraUpdateFactory.newLatLngBounds(latLngBounds, 60));
        }
    }

    
    /**
     * Redraws one vehicle from scratch. Any existing marker and circle for the IMEI are removed
     * first, so each IMEI keeps at most one marker.
     */
    private void showOneVehicleOnMap(LocationInfo locationInfo, boolean focus, 
                                     String carName, boolean showInfo)
    {
        // 若marker 已存在，则先移除marker
        if ( trackerOverlays.containsKey(locationInfo.SN_IMEI_ID) )
        {
            Marker marker = trackerOverlays.get(locationInfo.SN_IMEI_ID);

            // The old marker's title is copied into the location info before the marker is
            // redrawn, so a name set earlier carries over to the new marker.
            locationInfo.DeviceState.TrackerName = marker.getTitle();

            Circle oldCircle = gsmCircleMap.get(marker);
            if ( oldCircle != null )
            {
                oldCircle.remove();
            }
            gsmCircleMap.remove(marker);
            marker.remove();

            trackerOverlays.remove(locationInfo.SN_IMEI_ID);
        }

        // 绘制定位图标
        Marker marker = this.drawDirectionMarker(locationInfo, 
                MLG_MARKER_TYPE_VEHICEL, true, carName);
        

        // 气泡信息中附上imei号
        marker.setSnippet(locationInfo.SN_IMEI_ID);
        // 放入管理器
        trackerOverlays.put(locationInfo.SN_IMEI_ID, marker);
        
        LatLngInfo latLngInfo = locationInfo.getLatLngInfo();
        
        // 若是基站定位，则画圆圈
        if ( !locationInfo.GpsInfo.GPSValid )
        {
            // An invalid GPS fix means the position is only approximate, so a circle whose radius
            // is the reported accuracy, cast to int, is drawn and centred on the marker.
            Circle circle = drawCircle(
                latLngInfo, true, false, 
                (int)locationInfo.GSMBaseInfo.Accuracy);
            gsmCircleMap.put(marker, circle);
            circle.setCenter(marker.getPosition());
            circle.setVisible(true);
        }
        
        // 居中
        if ( focus )
        {
            LatLng latLng = marker.getPosition();
            map.moveCamera(
                CameraUpdateFactory.newLatLngZoom(latLng ,15));
        }
        
        // 显示气泡
        marker.hideInfoWindow();

        // The bubble is hidden first and reopened only when showInfo is true, so the carName
        // overload leaves it closed.
        if (showInfo)
        {
            marker.showInfoWindow();
        }
    }
    
    
    /**
     * Draws the vehicle with an empty car name and its bubble open.
     */
    @Override
    public void showOneVehicleOnMap(LocationInfo locationInfo, boolean focus)
    {
        showOneVehicleOnMap(locationInfo, focus, "", true);
    }
    
    
    /**
     * With focus the camera first zooms to 15 on the vehicle, then zoomTo replaces that zoom with
     * zoomLevel while keeping the centre.
     */
    @Override
    public void showOneVehicleOnMap(LocationInfo locationInfo, boolean focus,
                                    float zoomLevel)
    {
        showOneVehicleOnMap(locationInfo, focus);
        map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
    }
    
    
    @Override
    public void showOneVehicleOnMap(LocationInfo locationInfo, boolean focus,
                                    float zoomLevel, boolean showInfo)
    {
        showOneVehicleOnMap(locationInfo, focus, "", showInfo);
        map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
    }
    
    
    /**
     * Draws the vehicle under the given name with its bubble closed, then applies the zoom.
     */
    @Override
    public void showOneVehicleOnMap(LocationInfo locationInfo, boolean focus,
                                    float zoomLevel, String carName)
    {
        showOneVehicleOnMap(locationInfo, focus, carName, false);
        map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
    }

    
    /**
     * Replaces every overlay with the given vehicles.
     */
    @Override
    public void showVehiclesOnMap(List<LocationInfo> locationInfos, boolean focus)
    {
        removeAllVehicles();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LocationInfo locationInfo : locationInfos)
        {
            showOneVehicleOnMap(locationInfo, false);
            LatLngInfo latLngInfo = locationInfo.getLatLngInfo();
            // The bounds use each point converted from GPS to map coordinates.
            builder.include( xzPlus.gps2Google(latLngInfo) );
        }
        
        if (focus)
        {
            // Two or more vehicles are fitted with 60 pixels of padding, and one vehicle is panned
            // to. An empty list moves nothing.
            if (locationInfos.size() > 1)
            {
                LatLngBounds latLngBounds = builder.build();
                map.moveCamera(
                    CameraUpdateFactory.newLatLngBounds(latLngBounds, 60));
            }
            else if(locationInfos.size()==1)
            {
                panTo(locationInfos.get(0).getLatLngInfo());
            }
        }
    }
    

    /**
     * Shows a single alarm position. removeAllVehicles first clears every other overlay, the
     * geofence included.
     */
    @Override
    public void showOneAlarmMarker(AlarmInfoSimple alarmInfoSimple,
                                   boolean focus)
    {
        // With focus the view zooms to 18, closer than the 15 used for vehicles.
        removeAllVehicles();
        LatLngInfo latLngInfo 
            = new LatLngInfo(alarmInfoSimple.Latitude, alarmInfoSimple.Longitude);
        Marker marker = drawCustomerMarker(latLngInfo, R.drawable.alarm_detail);
        
        if ( !alarmInfoSimple.GpsValid )
        {
            Circle circle = drawCircle(
                latLngInfo, true, false, 
                alarmInfoSimple.Accuracy);
            gsmCircleMap.put(marker, circle);
            circle.setCenter(marker.getPosition());
            circle.setVisible(true);
        }
        
        if (focus)
        {
            LatLng latLng 
                = marker.getPosition();
            map.moveCamera(
                CameraUpdateFactory.newLatLngZoom(latLng, 18));
        }
    }
    
    
    /**
     * Only vehicles already on the map are moved; IMEIs not in trackerOverlays are ignored.
     */
    @Override
    public void updateVehicles(List<LocationInfo> locationInfos)
    {
        for (LocationInfo locationInfo : locationInfos)
        {
            if (trackerOverlays.containsKey(locationInfo.SN_IMEI_ID))
            {
                updateMarker(locationInfo);
            }
        }
    }


    @Override
    public void updateVehicle(LocationInfo locationInfo)
    {
        if (trackerOverlays.containsKey(locationInfo.SN_IMEI_ID))
        {
            updateMarker(locationInfo);
        }
    }

    
    /**
     * Moves an existing marker to the converted position. The position is kept unchanged when the
     * conversion returns null.
     */
    private Marker updateMarker(LocationInfo lastInfo)
    {
        Marker marker = trackerOverlays.get(lastInfo.SN_IMEI_ID);
        marker.setSnippet(lastInfo.SN_IMEI_ID);

        LatLngInfo latLngInfo = lastInfo.getLatLngInfo();
        LatLng latLng = xzPlus.gps2Google(latLngInfo);

        // 判空
        if ( latLng != null )
        {
            // 重设定位点
            marker.setPosition(latLng);

            // 重设精度圈
            Circle oldCircle = gsmCircleMap.get(marker);
            // An existing circle is hidden once the fix is GPS-valid and kept centred on the
            // marker.
            if ( oldCircle != null )
            {
                oldCircle.setVisible(!lastInfo.GpsInfo.GPSValid);
                oldCircle.setCenter(marker.getPosition());
            }
        }

        // 若是基站定位，则重设精度圈
        if ( !lastInfo.GpsInfo.GPSValid )
        {
            // Each non-GPS update draws a fresh circle with the current accuracy. The previous
            // circle is removed, so at most one circle exists per marker.
            Circle circle = drawCircle(
                latLngInfo, true, false, 
                (int)lastInfo.GSMBaseInfo.Accuracy);
            // The new circle replaces the previous one, which leaves the map.
            Circle oldCircle = gsmCircleMap.put(marker, circle);
            if ( oldCircle != null )
            {
                oldCircle.remove();
            }
            circle.setCenter(marker.getPosition());
            circle.setVisible(true);
        }

        // Closing and reopening an open bubble makes the map render it again with the new data.
        if (marker.isInfoWindowShown())
        {
            marker.hideInfoWindow();
            marker.showInfoWindow();
        }

        return marker;
    }


    /**
     * Only the markers change visibility; accuracy circles stay as they are.
     */
    private void showOrHideAllMarkers(
        Map<String, Marker> markers, boolean visiable)
    {
        Iterator<Map.Entry<String, Marker>> iter = markers.entrySet().iterator();
        while(iter.hasNext())
        {
            Map.Entry<String, Marker> entry = iter.next();
            entry.getValue().setVisible(visiable);
        }
    }
    
    
    /**
     * Shows every vehicle marker when isRevise is true and hides them all otherwise.
     */
    @Override
    public void showIsReviseMarkers(boolean isRevise)
    {
        if ( isRevise )
        {
            showOrHideAllMarkers(trackerOverlays, true);
        }
        else
        {
            showOrHideAllMarkers(trackerOverlays, false);
        }
    }
    
    
    /**
     * Switches the map's own-location layer on or off. The change listener is set only while the
     * layer is on and is cleared when it is turned off.
     */
    @Override
    public void enabledMyLocation(boolean isEnable)
    {
        map.setMyLocationEnabled(isEnable);
        
        if ( isEnable )
        {
            map.setOnMyLocationChangeListener(
                new GoogleMap.OnMyLocationChangeListener()
                {
                    @Override
                    public void onMyLocationChange(Location location)
                    {
                        map.getMyLocation();
                    }
                }
            );
        }
        else
        {
            map.setOnMyLocationChangeListener( null );
        }
    }


    @Override
    public void removeAllVehicles()
    {
        // map.clear() removes every overlay on this map, not only vehicle markers; the geofence
        // is drawn anew by the next setDrawGeofence.
        trackerOverlays.clear();
        map.clear();
        // Nulling the reference makes the next setDrawGeofence draw a new circle and recenter the
        // view.
        mCircleGeofence = null;
    }
    
    
    @Override
    public boolean isValid()
    {
        return super.isValidMap();
    }


    /**
     * @brief 绘制围栏
     */
    private void redrawGeofence(LatLng latLng)
    {
        // Map clicks move the geofence only after a callback has been set. The new center is
        // reported converted back to GPS, as getGeofenceInfo saves it, with the circle's current
        // radius truncated to int.
        if ( mCallbackAfterDrawGeo != null )
        {
            mCircleGeofence.setCenter(latLng);
            map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            LatLngInfo gps = xzPlus.google2Gps(latLng);
            mCallbackAfterDrawGeo.callbackAfterDrawGeo(
                gps.lat(), gps.lng(),
                (int)mCircleGeofence.getRadius());
        }
    }
    

    /**
     * Every call rebinds both click listeners, so a single tap or a long press moves the geofence
     * to the touched point.
     */
    @Override
    public void setDrawGeofence(double lat, double lng, int radius)
    {
        // 设置围栏重新绘制事件监听
        map.setOnMapClickListener(
            new GoogleMap.OnMapClickListener()
            {
                @Override
                public void onMapClick(LatLng latLng)
                {
                    redrawGeofence(latLng);
                }
            });
        map.setOnMapLongClickListener(
            new GoogleMap.OnMapLongClickListener()
            {
                @Override
                public void onMapLongClick(LatLng latLng)
                {
                    redrawGeofence(latLng);
                }
            });

        // 绘制围栏
        if(mCircleGeofence == null)
        {
            // The first call draws the circle and pans to it at zoom 13. Later calls only change
            // the radius and leave the centre wherever clicks have moved it.
            mCircleGeofence =
                this.drawCircle(
                    new LatLngInfo(lat, lng), false, true, radius);
            this.panToAndZoom(new LatLngInfo(lat, lng), 13.0f);
        }
        else
        {
            mCircleGeofence.setRadius(radius);
        }
    }
    

    /**
     * Returns the GPS latitude, the GPS longitude and the radius as strings. mCircleGeofence must
     * already exist, so setDrawGeofence has to be called first.
     */
    @Override
    public String[] getGeofenceInfo()
    {
        String[] info = new String[3];

        LatLngInfo latLngInfo = xzPlus.google2Gps(
            new LatLng(mCircleGeofence.getCenter().latitude, 
                mCircleGeofence.getCenter().longitude));
        LatLng unreviseLatlng
                = new LatLng(latLngInfo.lat(), latLngInfo.lng());

        // Coordinates are formatted with six decimal places; the radius is the circle's double
        // value, for example "500.0".
        info[0] = FormatTools.decimalFormator(unreviseLatlng.latitude, "###.000000");
        info[1] = FormatTools.decimalFormator(unreviseLatlng.longitude,"###.000000");
        info[2] = String.valueOf(mCircleGeofence.getRadius());

        return info;
    }
}
