/*
 * Draws one filled, stroked circle on a Baidu map as a graphics overlay and keeps its center,
 * radius, fill color, stroke color and stroke width in fields, so any one of them can change while
 * the others stay. The constructors convert a GPS latitude and longitude through mXzplus.gps2Baidu
 * and build the first graphic via drawCircle. Each setter then clears the overlay, builds a new
 * Graphic from the stored fields and refreshes the map view. Setting a redraw listener also hooks
 * map taps, so a tap or long press moves the circle there.
 */
package com.bratara.MTSafe.map.Baidu.DataStructure;

import android.content.Context;
import android.graphics.Color;

import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MKMapTouchListener;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.bratara.MTSafe.R;
import com.bratara.MTSafe.common.XZPlus;
import com.bratara.MTSafe.datastructure.LatLngInfo;

import java.util.List;

public class Circle extends GraphicsOverlay {

    private XZPlus mXzplus = new XZPlus();
    /**
     * Radius in the units Geometry.setCircle takes; it is stored so that setCenter can redraw at
     * the same size.
     */
    private int mRaduis = 100;

    private MapView mMapView;
    private Context mContext;
    private GeoPoint mCenter;
    private int mStoreColor;
    private int mFillColor;
    /**
     * Starts at 0, but every constructor overwrites it with 2 through drawCircle.
     */
    private int mStoreWidth = 0;

    private OnRedrawListener mRedrawListener;

    public Circle(MapView mapView) {
        super(mapView);

        mMapView = mapView;
        mContext = mMapView.getContext();

        // The default circle sits at GPS (0, 0) with radius 100 and stroke width 2, using the deep
        // main color for the stroke and the main_color_30percent resource for the fill.
        setData(drawCircle(0, 0, mContext.getResources().getColor(R.color.deep_main_color), mContext.getResources().getColor(R.color.main_color_30percent), 2, 100));
    }

    public Circle(MapView mapView, double lat, double lon, int radius) {
        super(mapView);

        mMapView = mapView;
        mContext = mMapView.getContext();

        setData(drawCircle(lat, lon, mContext.getResources().getColor(R.color.deep_main_color), mContext.getResources().getColor(R.color.main_color_30percent), 2, radius));
    }

    public void setOnRedrawListener(OnRedrawListener listener) {
        mRedrawListener = listener;
        mMapView.regMapTouchListner(new MKMapTouchListener() {
            public void onMapClick(GeoPoint point) {
                // The listener runs before setCenter, so a call to getCenter inside redrawCenter
                // still returns the previous center.
                mRedrawListener.redrawCenter(point);
                setCenter(point);
            }

            // Double taps are ignored and leave the circle where it is.
            public void onMapDoubleClick(GeoPoint point) {
            }

            public void onMapLongClick(GeoPoint point) {
                mRedrawListener.redrawCenter(point);
                setCenter(point);
            }
        });
    }

    public GeoPoint getCenter() {
        return mCenter;
    }

    public void hide() {
        mMapView.getOverlays().remove(this);
    }

    public void show() {
        if (!mMapView.getOverlays().contains(this)) {
            mMapView.getOverlays().add(this);
        }
    }

    /**
     * Keeps the current center and rebuilds the single graphic at the new radius; mCenter is
     * already set by every constructor.
     */
    public void setRadius(int radius) {
        removeAll();
        mRaduis = radius;
        Geometry circleGeometry = new Geometry();
        circleGeometry.setCircle(mCenter, radius);
        Symbol symbol = getCircleSymbol(mFillColor, mStoreColor, mStoreWidth);
        setData(new Graphic(circleGeometry, symbol));
        mMapView.refresh();
    }

    /**
     * The counterpart of setRadius: mRaduis stays and only the center changes, so a 100-unit
     * circle is redrawn at 100 around the new point.
     */
    public void setCenter(GeoPoint geoPoint) {
        removeAll();
        mCenter = geoPoint;
        Geometry circleGeometry = new Geometry();
        circleGeometry.setCircle(geoPoint, mRaduis);
        Symbol symbol = getCircleSymbol(mFillColor, mStoreColor, mStoreWidth);
        setData(new Graphic(circleGeometry, symbol));
        mMapView.refresh();
    }

    public void setRaduisAndCenter(GeoPoint point, int raduis) {
        removeAll();
        mRaduis = raduis;
        mCenter = point;

        Geometry circleGeometry = new Geometry();
        circleGeometry.setCircle(mCenter, mRaduis);
        Symbol symbol = getCircleSymbol(mFillColor, mStoreColor, mStoreWidth);
        setData(new Graphic(circleGeometry, symbol));
        mMapView.refresh();
    }

    public int getRadius() {
        return mRaduis;
    }

    public void setStrokeColor(int color) {
        mStoreColor = color;
        redraw();
    }

    public int getStrokeColor() {
        return mStoreColor;
    }

    public void setStrokeWidth(int width) {
        mStoreWidth = width;
        redraw();
    }

    public float getStrokeWidth() {
        return mStoreWidth;
    }

    public void setFillColor(int color) {
        mFillColor = color;
        redraw();
    }

    public int getFillColor() {
        return mFillColor;
    }

    /**
     * Sets every style field as a side effect, so the later setters redraw with these colors and
     * this width until one is changed; mCenter holds the converted Baidu point, not the raw GPS
     * values.
     */
    private Graphic drawCircle(double lat, double lon, int storeColor, int fillColor, int storeWidth, int radius) {

        GeoPoint point = mXzplus.gps2Baidu(new LatLngInfo(lat, lon));

        this.mRaduis = radius;
        this.mCenter = point;
        mStoreColor = storeColor;
        mFillColor = fillColor;
        mStoreWidth = storeWidth;

        Geometry circleGeometry = new Geometry();
        circleGeometry.setCircle(point, radius);
        Symbol circleSymbol = getCircleSymbol(fillColor, storeColor, storeWidth);
        return new Graphic(circleGeometry, circleSymbol);
    }

    private Symbol getCircleSymbol(int fillColor, int storeColor, int storeWidth) {
        Symbol circleSymbol = new Symbol();
        Symbol.Color circleColor = circleSymbol.new Color();

        // The fill color is split into ARGB channels, so its alpha carries through and a
        // translucent fill stays translucent.
        circleColor.red = Color.red(fillColor);
        circleColor.green = Color.green(fillColor);
        circleColor.blue = Color.blue(fillColor);
        circleColor.alpha = Color.alpha(fillColor);

        // The stroke color is passed as the packed int rather than as split channels.
        Symbol.Stroke stroke = new Symbol.Stroke(storeWidth, circleSymbol.new Color(storeColor));

        circleSymbol.setSurface(circleColor, 1, 3, stroke);
        return circleSymbol;
    }

    /**
     * Reuses the geometry of the first graphic, so center and radius stay the same while only the
     * symbol changes; get(0) throws if the overlay holds no graphic.
     */
    private void redraw() {
        Symbol cirSymbol = getCircleSymbol(mFillColor, mStoreColor, mStoreWidth);
        List<Graphic> graphics = getAllGraphics();

        Graphic graphic = graphics.get(0);
        Geometry geometry = graphic.getGeometry();

        // removeAll must come after the geometry is read, because it drops the graphic that
        // geometry came from.
        removeAll();

        setData(new Graphic(geometry, cirSymbol));
        mMapView.refresh();
    }

    public interface OnRedrawListener {
        void redrawCenter(GeoPoint point);
    }
}
