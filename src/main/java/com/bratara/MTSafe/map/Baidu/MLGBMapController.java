/*
 * Adapts the Baidu map SDK to the app's map interface: callers pass GPS coordinates, and every
 * drawing and panning method converts them to Baidu coordinates through the shared XZPlus
 * converter before acting on the MapView or its MapController. Markers are built as MarkerItem
 * objects attached to the Marker overlay that each subclass supplies through getMarker. The
 * controller is taken from the view once in the constructor, so the view must exist before
 * construction. The integer constants pick marker icon sets and map layers, and the boundCenter
 * methods fit the view to a set of points by working in screen pixels.
 */
package com.bratara.MTSafe.map.Baidu;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;
import com.bratara.MTSafe.R;
import com.bratara.MTSafe.common.IconTool;
import com.bratara.MTSafe.common.XZPlus;
import com.bratara.MTSafe.datastructure.LatLngInfo;
import com.bratara.MTSafe.datastructure.LocationInfo;
import com.bratara.MTSafe.datastructure.SimpleLocationInfo;
import com.bratara.MTSafe.map.Baidu.DataStructure.Circle;
import com.bratara.MTSafe.map.Baidu.DataStructure.Marker;
import com.bratara.MTSafe.map.Baidu.DataStructure.MarkerItem;
import com.bratara.MTSafe.map.Baidu.DataStructure.PolyLine;
import com.bratara.MTSafe.map.Interface.IMapBaseController;
import com.bratara.MTSafe.map.MeiMapType;

import java.util.ArrayList;
import java.util.List;

public abstract class MLGBMapController implements IMapBaseController {

    /**
     * Marker type codes for drawDirectionMarker: history and realtime pick a direction-specific
     * icon, while any other value, the vehicle code included, falls back to one fixed icon.
     */
    public static final int MLG_MARKER_TYPE_VEHICEL = 1;
    public static final int MLG_MARKER_TYPE_HISTORY = 2;
    public static final int MLG_MARKER_TYPE_REALTIME = 3;

    /**
     * Layer codes for changeView; each case sets both the traffic and satellite flags, so the
     * previous layer never carries over, and values outside 1 to 4 leave the map unchanged.
     */
    public static final int MLG_MAP_TYPE_NORMAL = 1;
    public static final int MLG_MAP_TYPE_SATELLITE = 2;
    public static final int MLG_MAP_TYPE_NORMAL_WITH_TRAFFIC = 3;
    public static final int MLG_MAP_TYPE_SATELLITE_WITH_TRAFFIC = 4;

    protected Context mContext;
    protected MapView mMapView = null;
    protected MapController mMapController = null;
    /**
     * Last centre set by panTo or panToAndZoom, held in Baidu coordinates.
     */
    private GeoPoint mPoint = null;
    protected XZPlus mXzplus = new XZPlus();

    public MLGBMapController(MapView mapView, Context context) {
        mContext = context;
        mMapView = mapView;
        mMapController = mMapView.getController();
    }

    @Override
    public void panTo(LatLngInfo gpsLatLng) {
        mPoint = mXzplus.gps2Baidu(gpsLatLng);
        mMapController.setCenter(mPoint);
    }

    @Override
    public void panToAndZoom(LatLngInfo gpsLatLng, float zoomNumber) {
        mPoint = mXzplus.gps2Baidu(gpsLatLng);
        mMapController.setCenter(mPoint);
        mMapController.setZoom(zoomNumber);
    }

    @Override
    public void mapZoomIn() {
        mMapController.zoomIn();
    }

    @Override
    public void mapZoomOut() {
        mMapController.zoomOut();
    }

    @Override
    public void mapZoomTo(float zoomNumber) {
        mMapController.setZoom(zoomNumber);
    }

    @Override
    public MarkerItem drawDefaultMarker(LatLngInfo gpsLatLng) {
        // Anchoring at (0.5, 1) puts the icon's bottom centre on the point, so the pin tip marks
        // the location; the refresh redraws the view so the marker shows at once.
        MarkerItem retVal = drawCustomerMarker(gpsLatLng, R.drawable.e_fenced_center);
        retVal.setAnchor(0.5f, 1);
        mMapView.refresh();
        return retVal;
    }

    @Override
    public MarkerItem drawCustomerMarker(LatLngInfo gpsLatLng, int idResource) {
        return drawCustomerMarker(gpsLatLng, idResource, "");
    }

    @Override
    public MarkerItem drawCustomerMarker(LatLngInfo gpsLatLng, int idResource, String markerName) {

        // The id must name a drawable resource, or the resource lookup throws.
        Drawable drawableDot = mContext.getResources().getDrawable(idResource);
        GeoPoint baiduLatlng = mXzplus.gps2Baidu(gpsLatLng);

        return new MarkerItem(drawableDot, baiduLatlng, getMarker());
    }

    @Override
    public MarkerItem drawDirectionMarker(LocationInfo locInfo, int typeId) {
        return drawDirectionMarker(locInfo, typeId, true);
    }

    @Override
    public MarkerItem drawDirectionMarker(LocationInfo locInfo, int typeId, boolean anim) {

        // Direction is read outside the try block, so a LocationInfo without GpsInfo throws here
        // rather than returning null.
        int direction = locInfo.GpsInfo.Direction;
        int resourceId;
        switch (typeId) {
            case MLG_MARKER_TYPE_HISTORY:
            case MLG_MARKER_TYPE_REALTIME:
                resourceId = IconTool.getRealTimeDirectionMarker(direction);
                break;
            default:
                resourceId = R.drawable.boy;
                break;
        }

        Drawable drawable = mContext.getResources().getDrawable(resourceId);
        // A failure while reading or converting the position yields null instead of an exception;
        // the titled overload checks for that null.
        try {
            LatLngInfo latLng = locInfo.getLatLngInfo();
            GeoPoint baiduLatlng = mXzplus.gps2Baidu(latLng);

            return new MarkerItem(drawable, baiduLatlng, getMarker());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Adds the IMEI as the snippet and a title, where an empty title falls back to the tracker
     * name from the device state; markerTitle must not be null.
     */
    @Override
    public MarkerItem drawDirectionMarker(LocationInfo locInfo, int typeId, boolean animLatlng, String markerTitle) {
        MarkerItem marker = drawDirectionMarker(locInfo, typeId, animLatlng);
        // No marker when the position could not be converted; the caller then draws nothing.
        if (marker == null)
            return null;
        marker.setSnippet(locInfo.SN_IMEI_ID);
        if (markerTitle.equals(""))
            marker.setTitle(locInfo.DeviceState.TrackerName);
        else
            marker.setTitle(markerTitle);

        return marker;
    }

    @Override
    public MarkerItem drawHistoryDirectionMarker(SimpleLocationInfo locInfo) {
        int direction = locInfo.Direction;
        LatLngInfo gpsLatlng = new LatLngInfo(locInfo.Latitude, locInfo.Longitude);
        GeoPoint baiduLatlng = mXzplus.gps2Baidu(gpsLatlng);
        int resourceId = IconTool.getRealTimeDirectionMarker(direction);
        Drawable drawable = mContext.getResources().getDrawable(resourceId);
        MarkerItem markerOverlay = new MarkerItem(drawable, baiduLatlng, getMarker());
        // Unlike the pin markers, the history arrow is anchored at its centre so it sits over the
        // point, and no type code is consulted.
        markerOverlay.setAnchor(0.5f, 0.5f);
        return markerOverlay;
    }

    @Override
    public PolyLine drawPolyline(List<LatLngInfo> allPoint) {
        List<GeoPoint> listGeo = new ArrayList<GeoPoint>();
        for (LatLngInfo gpsLatlng : allPoint) {
            listGeo.add(mXzplus.gps2Baidu(gpsLatlng));
        }

        // Default styling uses the app's main colour and width 10; show attaches the line to the
        // map, and points keep list order, so the line follows that order.
        PolyLine polyLine = new PolyLine(mMapView, listGeo, mContext.getResources().getColor(R.color.main_color), 10);
        polyLine.show();
        return polyLine;
    }

    @Override
    public PolyLine drawPolyline(List<LatLngInfo> allPoint, int color, int line_width) {
        List<GeoPoint> listGeo = new ArrayList<GeoPoint>();
        for (LatLngInfo gpsLatlng : allPoint) {
            listGeo.add(mXzplus.gps2Baidu(gpsLatlng));
        }

        // Same conversion as the default overload, with the caller's colour and width.
        PolyLine polyLine = new PolyLine(mMapView, listGeo, color, line_width);
        polyLine.show();
        return polyLine;
    }

    @Override
    public void resizeMap() {
        mMapView.refresh();
    }

    @Override
    public void changeView(int viewID) {
        switch (viewID) {
            case MLG_MAP_TYPE_NORMAL:
                mMapView.setTraffic(false);
                mMapView.setSatellite(false);
                break;
            case MLG_MAP_TYPE_SATELLITE:
                mMapView.setTraffic(false);
                mMapView.setSatellite(true);
                break;
            case MLG_MAP_TYPE_NORMAL_WITH_TRAFFIC:
                mMapView.setTraffic(true);
                mMapView.setSatellite(false);
                break;
            case MLG_MAP_TYPE_SATELLITE_WITH_TRAFFIC:
                mMapView.setTraffic(true);
                mMapView.setSatellite(true);
                break;
        }
    }

    @Override
    public Circle drawCircle(LatLngInfo gpsLatLng, boolean isEdit, boolean visible, int radius) {
        // The circle receives the GPS latitude and longitude as given, while its centre marker is
        // converted through gps2Baidu; the marker anchor of 0.85 sits slightly above the icon's
        // bottom.
        Circle drawableCircle = new Circle(mMapView, gpsLatLng.lat(), gpsLatLng.lng(), radius);
        drawableCircle.show();
        MarkerItem centerPointMarker = drawCustomerMarker(gpsLatLng, R.drawable.e_fenced_center);
        centerPointMarker.setAnchor(0.5f, 0.85f);
        centerPointMarker.refresh();
        mMapView.refresh();

        return drawableCircle;
    }

    // Fits the map to the four edge points of the circle (top, bottom, right, left)
    protected void boundCenter(final Circle circle) {
        final Projection projection = mMapView.getProjection();
        Point point = new Point();
        projection.toPixels(circle.getCenter(), point);

        // The radius in metres becomes equator pixels, and each edge point is the centre shifted
        // that far; e.g. centre pixel (400, 300) and 50 px give (400, 350), (400, 250), (450, 300)
        // and (350, 300), each converted back to GPS because the list overload converts again.
        float pix = projection.metersToEquatorPixels(circle.getRadius());

        final Point finalPoint = point;
        final float finalPix = pix;
        // The anonymous ArrayList fills itself in an instance initializer, which is why the point
        // and pixel values are copied into final locals first.
        boundCenter(new ArrayList<LatLngInfo>() {{
            add(mXzplus.baidu2Gps(projection.fromPixels(finalPoint.x, finalPoint.y + (int) finalPix)));
            add(mXzplus.baidu2Gps(projection.fromPixels(finalPoint.x, finalPoint.y - (int) finalPix)));
            add(mXzplus.baidu2Gps(projection.fromPixels(finalPoint.x + (int) finalPix, finalPoint.y)));
            add(mXzplus.baidu2Gps(projection.fromPixels(finalPoint.x - (int) finalPix, finalPoint.y)));
        }});
    }

    protected void boundCenter(List<LatLngInfo> gpsLatLngs) {
        // Each point widens the pixel box held by these four values; with an empty list the seed
        // values themselves become the box.
        int maxX = -9 * 1000 * 1000;
        int maxY = -180 * 1000 * 1000;
        int minX = 9 * 1000 * 1000;
        int minY = 18 * 1000 * 1000;


        Projection proj = mMapView.getProjection();
        for (LatLngInfo gpsLatLng : gpsLatLngs) {
            Point point = new Point();
            GeoPoint geo = mXzplus.gps2Baidu(gpsLatLng);
            proj.toPixels(geo, point);
            if (point.x > maxX) {
                maxX = point.x;
            }
            if (point.x < minX) {
                minX = point.x;
            }
            if (point.y > maxY) {
                maxY = point.y;
            }
            if (point.y < minY) {
                minY = point.y;
            }
        }

        // The two corners are opposite ends of the box's diagonal and the centre is its midpoint;
        // e.g. x from 350 to 450 and y from 250 to 350 give centre pixel (400, 300).
        GeoPoint leftTopGeoPoint = proj.fromPixels(minX, maxY);
        GeoPoint rightBottomGeoPoint = proj.fromPixels(maxX, minY);

        GeoPoint finalGeoPoint = proj.fromPixels((minX + maxX) / 2, (maxY + minY) / 2);
        float level = mMapView.getZoomToBound(leftTopGeoPoint, rightBottomGeoPoint);

        // The view is centred first, then zoomed to the level getZoomToBound computed for the two
        // corners.
        mMapController.setCenter(finalGeoPoint);
        mMapController.setZoom(level);
    }

    @Override
    public boolean isValidMap() {
        return true;
    }

    protected void animateMarker(MarkerItem marker, final GeoPoint toPosition, long duration) {

        if (marker != null) {
            // The marker jumps straight to the target; if its new pixel position falls outside the
            // view's width or height, the map pans there, converting back to GPS because panTo
            // expects GPS input.
            marker.setCenter(toPosition, true);
            Point currentPoint = mMapView.getProjection().toPixels(toPosition, null);
            if (currentPoint.x < 0
                    || currentPoint.y < 0
                    || currentPoint.x > mMapView.getWidth()
                    || currentPoint.y > mMapView.getHeight()
                    ) {
                panTo(mXzplus.baidu2Gps(toPosition));
            }
        }
    }

    @Override
    public void showControlBar(int controlId) {
        // Only the NONE and ZOOM ids change the built-in zoom controls; any other id leaves them
        // as they are.
        if (controlId == MeiMapType.TYPE_CONTROLBAR_NONE) {
            mMapView.setBuiltInZoomControls(false);
        } else if (controlId == MeiMapType.TYPE_CONTROLBAR_ZOOM) {
            mMapView.setBuiltInZoomControls(true);
        } else if (controlId == MeiMapType.TYPE_CONTROLBAR_VIEW) {

        }
    }

    /**
     * Supplies the overlay that new MarkerItems attach to; it is called once for each marker
     * drawn.
     */
    public abstract Marker getMarker();
}
