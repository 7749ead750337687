/*
 * Shows a device's live track on a Baidu map: each new location becomes a direction marker, the
 * markers are joined by a green polyline, and the info popup and map center follow the newest
 * point. A location that matches the oldest kept marker to six decimals, or exactly matches the
 * last recorded point, only updates a marker's title and reopens the popup. realTimeList keeps the
 * drawn markers in arrival order and drops the oldest once it grows past playLimit, while
 * linePoints and lineLocationPoints keep growing.
 */
package com.bratara.MTSafe.map.Baidu;

import android.content.Context;
import android.graphics.Color;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.bratara.MTSafe.R;
import com.bratara.MTSafe.common.DateTools;
import com.bratara.MTSafe.datastructure.LatLngInfo;
import com.bratara.MTSafe.datastructure.LocationInfo;
import com.bratara.MTSafe.map.Baidu.DataStructure.Marker;
import com.bratara.MTSafe.map.Baidu.DataStructure.MarkerItem;
import com.bratara.MTSafe.map.Baidu.DataStructure.PolyLine;
import com.bratara.MTSafe.map.Interface.IMapRealTimeContoller;
import com.bratara.MTSafe.map.MeiMapType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MLGBMapRealTimeContoller extends MLGBMapController implements IMapRealTimeContoller {

    private Marker mMarker;

    /**
     * Both setDrawLimit and setDrawPointCount write this value; the list can reach playLimit + 1
     * markers, e.g. 31 with the default 30, because trimming happens before the new marker is
     * added.
     */
    private int playLimit = 30;
    private List<MarkerItem> realTimeList = new ArrayList<MarkerItem>();
    private List<GeoPoint> linePoints = new ArrayList<GeoPoint>();
    private List<LatLngInfo> lineLocationPoints = new ArrayList<>();
    private PolyLine realtimeLine;

    /**
     * Six decimals matches GeoPoint's microdegree precision, so values such as 22.5431231 and
     * 22.5431234 both format as 22.543123 and count as equal.
     */
    private final DecimalFormat fnum = new DecimalFormat("##0.000000");

    public MLGBMapRealTimeContoller(MapView mapView, Context context) {
        super(mapView, context);
        mMapView.setBuiltInZoomControls(true);
        mapZoomTo(14);

        // The line starts with two placeholder points and gets real ones only once two markers
        // exist.
        realtimeLine = drawPolyline(new ArrayList<LatLngInfo>() {{
            add(new LatLngInfo());
            add(new LatLngInfo());
        }}, Color.GREEN, 5);

        PopupOverlay contentPop = new PopupOverlay(mMapView, new PopupClickListener() {
            @Override
            public void onClickedPopup(int i) {

            }
        });
        // In realtime mode the marker's popup shows the item title, which drawRealTime fills with
        // speed and time.
        mMarker = new Marker(context.getResources().getDrawable(R.drawable.center_point), mapView, contentPop, MeiMapType.TYPE_CONTROLLER_REALTIME);
        mapView.getOverlays().add(mMarker);
    }


    @Override
    public Marker getMarker() {
        return mMarker;
    }

    @Override
    public void drawRealTime(LocationInfo lastInfo) {
        if (updateInfomationIfSameLocation(lastInfo)) return;

        // Speed in km/h comes first, then the GPS time through DateTools.stringToTimeZone; the
        // same-location path writes time first, then speed.
        String snippet = lastInfo.GpsInfo.Speed + "km/h\n" + DateTools.stringToTimeZone("yyyy-MM-dd HH:mm:ss", lastInfo.GpsInfo.GPSTime);

        if (lineLocationPoints.size() > 0) {
            LatLngInfo lastLatLng = lineLocationPoints.get(lineLocationPoints.size() - 1);
            // Exact double comparison with the last recorded point; on a match the newest marker's
            // title is updated, the popup reopens at mShowIndex and nothing is added.
            if (lastLatLng.lat() == lastInfo.GpsInfo.Latitude && lastLatLng.lng() == lastInfo.GpsInfo.Longitude) {
                MarkerItem lastMarker = realTimeList.get(realTimeList.size() - 1);
                lastMarker.setTitle(snippet);
                mMarker.showPopWindow();
                return;
            }
        }

        MarkerItem marker = drawDirectionMarker(lastInfo, MLG_MARKER_TYPE_REALTIME);
        marker.setTitle(snippet);

        lineLocationPoints.add(new LatLngInfo(lastInfo.GpsInfo.Latitude, lastInfo.GpsInfo.Longitude));

        // Hides the oldest marker from the overlay before dropping it from the list.
        if (realTimeList.size() > playLimit) {
            realTimeList.get(0).hide();
            realTimeList.remove(0);
        }

        realTimeList.add(marker);

        linePoints.add(marker.getCenter());
        // With a single marker the line keeps its placeholders; from the second marker on it takes
        // all of linePoints.
        if (realTimeList.size() > 1) {
            realtimeLine.setPoints(linePoints);
        }
        // Index of the newest marker in realTimeList.
        mMarker.showPopWindow(realTimeList.size() - 1);
        mMapController.setCenter(marker.getCenter());
        mMapView.refresh();
    }

    /**
     * Compares with realTimeList.get(0), the oldest marker still kept, not the newest; on a match
     * that marker's title becomes time, then speed, and the popup reopens for mShowIndex.
     */
    private boolean updateInfomationIfSameLocation(LocationInfo lastInfo) {
        if (realTimeList.size() > 0) {
            String info = DateTools.stringToTimeZone("yyyy-MM-dd HH:mm:ss", lastInfo.GpsInfo.GPSTime) + "\n" + lastInfo.GpsInfo.Speed + "km/h";
            LatLngInfo nowLatLng = lastInfo.getLatLngInfo();


            LatLngInfo oldLatLng = new LatLngInfo(
                    realTimeList.get(0).getCenter().getLatitudeE6() / 1E6,
                    realTimeList.get(0).getCenter().getLongitudeE6() / 1E6
            );

            if (fnum.format(oldLatLng.lat()).equals(fnum.format(nowLatLng.lat())) && fnum.format(oldLatLng.lng()).equals(fnum.format(nowLatLng.lng()))) {
                realTimeList.get(0).setTitle(info);
                mMarker.showPopWindow();
                return true;
            }
        }
        return false;
    }

    @Override
    public void setDrawLimit(int playLimit) {
        this.playLimit = playLimit;
    }

    @Override
    public void setDrawPointCount(int drawPointCount) {
        this.playLimit = drawPointCount;
    }

    @Override
    public boolean isValid() {
        return true;
    }


}
