/*
 * Draws a live trail of one vehicle. Each new fix adds a direction marker and extends a green
 * polyline, and the camera follows the newest point. Only the most recent markers stay on the map,
 * with playLimit setting how many. A fix at the same spot as a drawn marker only refreshes that
 * marker's bubble text.
 */
package com.bratara.MTSafe.map.Google;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.bratara.MTSafe.common.DateTools;
import com.bratara.MTSafe.datastructure.LatLngInfo;
import com.bratara.MTSafe.datastructure.LocationInfo;
import com.bratara.MTSafe.map.Interface.IMapRealTimeContoller;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MLGGMapRealTimeContoller extends MLGGMapController 
implements IMapRealTimeContoller
{
    /**
     * Trimming starts once the list holds more than this many markers. Both setDrawLimit and
     * setDrawPointCount overwrite it.
     */
    private int playLimit = 15;

    /**
     * Drawn markers, oldest first; the oldest is removed once the limit is passed.
     */
    private List<Marker> realTimeList = new ArrayList<Marker>();
    /**
     * Marker positions in map coordinates, used to refresh the polyline. Unlike realTimeList, it
     * is never trimmed.
     */
    private List<LatLng> linePoints = new ArrayList<LatLng>();
    /**
     * Raw GPS coordinates of each drawn fix, used to detect a repeat of the last point and to draw
     * the first polyline.
     */
    private List<LatLngInfo> lineLocationPoints = new ArrayList<LatLngInfo>();

    private Polyline realtimeLine = null;
    /**
     * Rounds coordinates to six decimals for the same-location test.
     */
    private final DecimalFormat fnum = new DecimalFormat("##0.000000");

    public MLGGMapRealTimeContoller(GoogleMap gMap, Context context)
    {
        super(gMap, context);
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.zoomTo(14));
            // An adapter that returns null from both methods makes the map fall back to its
            // default bubble, which shows the title and snippet.
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return null;
                }
            });
        }
    }


    public void initAdapter()
    {
        if (map != null)
        {
            map.setInfoWindowAdapter(
                new GoogleMap.InfoWindowAdapter()
                {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });
        }
    }


    /**
     * @brief 画车辆行驶路线中位置点
     */
    @Override
    public void drawRealTime(LocationInfo lastInfo)
    {
        // Processes a fix only if it is not at the oldest marker's spot.
        if ( !updateInfomationIfSameLocation(lastInfo) )
        {
            // 判断最后一个定位点是否与最近一次定位点一致
            if(lineLocationPoints.size()>0)
            {
                LatLngInfo lastLatLng
                    = lineLocationPoints.get(lineLocationPoints.size()-1);
                // Exact double comparison on raw GPS values: a repeat of the last fix only
                // retitles the newest marker with speed, then time, and opens its bubble.
                if ( lastLatLng.lat() == lastInfo.GpsInfo.Latitude 
                        && lastLatLng.lng() == lastInfo.GpsInfo.Longitude)
                {
                    // 取得已绘制点后，更新信息
                    Marker lastMarker = realTimeList.get(realTimeList.size()-1);
                    String snippet = lastInfo.GpsInfo.Speed + "km/h"
                        + "\n" + DateTools.stringToTimeZone(
                        "yyyy-MM-dd HH:mm:ss", lastInfo.GpsInfo.GPSTime);
                    lastMarker.setTitle(snippet);
                    lastMarker.showInfoWindow();
                    return;
                }
            }

            // 绘制定位点
            Marker marker = this.drawDirectionMarker(
                lastInfo, MLG_MARKER_TYPE_REALTIME);

            lineLocationPoints.add(
                new LatLngInfo(lastInfo.GpsInfo.Latitude, lastInfo.GpsInfo.Longitude));

            // The check runs before adding, so with playLimit 15 the 17th fix removes the oldest
            // marker and 16 stay on the map.
            if(realTimeList.size()>playLimit)
            {
                realTimeList.get(0).remove();
                realTimeList.remove(0);
            }
            realTimeList.add(marker);
            linePoints.add(marker.getPosition());

            // A line needs two points. It is created from the GPS list once, and later calls
            // replace its points with linePoints.
            if(realTimeList.size()>1)
            {
                if(realtimeLine==null)
                {
                    // 绘制线路图
                    realtimeLine
                        = drawPolyline(lineLocationPoints, Color.GREEN, 5);
                }
                else
                {
                    realtimeLine.setPoints(linePoints);
                }
            }

            // Moves the camera to the new marker without changing the zoom.
            map.moveCamera(
                CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }


    // 若最早的定位点的位置与此次定位点一致，
    // 则不绘图，仅做定位点信息的更新
    private boolean updateInfomationIfSameLocation(LocationInfo lastInfo)
    {
        boolean sameLocation = false;

        if ( realTimeList.size() > 0 )
        {
            String info = DateTools.stringToTimeZone(
                "yyyy-MM-dd HH:mm:ss", lastInfo.GpsInfo.GPSTime) + "\n"
                + lastInfo.GpsInfo.Speed + "km/h";
            LatLngInfo latLngInfo = lastInfo.getLatLngInfo();
            LatLng nowLatLng = xzPlus.gps2Google(latLngInfo);
            LatLng oldLatLng = realTimeList.get(0).getPosition();

            // Both positions are compared after six-decimal rounding, so 22.5431234 and 22.5431237
            // both read 22.543123 and count as the same place.
            if (fnum.format(oldLatLng.latitude).equals(fnum.format(nowLatLng.latitude))
                    && fnum.format(oldLatLng.longitude).equals(fnum.format(nowLatLng.longitude)))
            {
                // This title shows time before speed, the reverse of the order used in
                // drawRealTime.
                realTimeList.get(0).setTitle(info);
                realTimeList.get(0).showInfoWindow();

                sameLocation = true;
            }
        }

        return sameLocation;
    }


    /**
     * Sets the same limit as setDrawPointCount.
     */
    @Override
    public void setDrawLimit(int drawLimit)
    {
        playLimit = drawLimit;
    }


    @Override
    public void setDrawPointCount(int countLimit)
    {
        playLimit = countLimit;
    }


    @Override
    public boolean isValid()
    {
        return super.isValidMap();
    }
}
