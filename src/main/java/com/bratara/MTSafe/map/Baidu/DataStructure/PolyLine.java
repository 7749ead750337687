/*
 * Keeps one polyline graphic on a Baidu MapView overlay and remembers its points, stroke color and
 * stroke width so either style value can be changed later. Each constructor builds the graphic
 * through drawLine, which also records the points and style, and installs it with setData. The two
 * shorter constructors use the 50-percent main color and width 100. setPoints and the two style
 * setters replace the graphic and refresh the map. show and hide add the overlay to, or remove it
 * from, the map's overlay list, and constructing a line does not put it on the map.
 */
package com.bratara.MTSafe.map.Baidu.DataStructure;

import android.content.Context;
import android.graphics.Color;

import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.bratara.MTSafe.R;

import java.util.ArrayList;
import java.util.List;

public class PolyLine extends GraphicsOverlay {

    /**
     * Stroke color as a packed ARGB int; every constructor overwrites this default through
     * drawLine.
     */
    private int mStoreColor = 0xff000000;
    private int mStoreWidth = 5;
    /**
     * Points last drawn; getPoints hands out this list itself, not a copy.
     */
    private List<GeoPoint> mLinePoints = new ArrayList<>();

    private MapView mMapView;
    private Context mContext;

    public PolyLine(MapView mapView) {
        super(mapView);
        mMapView = mapView;
        mContext = mMapView.getContext();
        List<GeoPoint> points = new ArrayList<>();
        Graphic graphic = drawLine(points, mContext.getResources().getColor(R.color.main_color_50percent), 100);
        setData(graphic);
    }

    public PolyLine(MapView mapView, List<GeoPoint> points) {
        super(mapView);
        mMapView = mapView;
        mContext = mMapView.getContext();
        Graphic graphic = drawLine(points, mContext.getResources().getColor(R.color.main_color_50percent), 100);
        setData(graphic);
    }

    public PolyLine(MapView mapView, List<GeoPoint> points, int color, int width) {
        super(mapView);
        mMapView = mapView;
        mContext = mMapView.getContext();
        mStoreWidth = width;
        mStoreColor = color;
        Graphic graphic = drawLine(points, color, width);
        setData(graphic);
    }


    /**
     * The color is stored before redraw because redraw builds its symbol from the stored fields.
     */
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

    /**
     * Returns the stored int width widened to float.
     */
    public float getStrokeWidth() {
        return mStoreWidth;
    }

    public void setPoints(List<GeoPoint> points) {
        removeAll();
        // Copied first: points may be this line's own list, as getPoints returns it.
        points = new ArrayList<>(points);
        mLinePoints.clear();
        mLinePoints.addAll(points);

        Geometry lineGeometry = new Geometry();
        GeoPoint[] linePoints = new GeoPoint[points.size()];
        points.toArray(linePoints);
        lineGeometry.setPolyLine(linePoints);
        // Uses the stored style, so a new point list keeps the current color and width.
        Graphic lineGraphic = new Graphic(lineGeometry, getLineSymbol(mStoreWidth, mStoreColor));
        setData(lineGraphic);
        mMapView.refresh();
    }

    public List<GeoPoint> getPoints() {
        return mLinePoints;
    }

    public void show() {
        mMapView.getOverlays().add(this);
        mMapView.refresh();
    }

    public void hide() {
        mMapView.getOverlays().remove(this);
        mMapView.refresh();
    }

    private void redraw() {
        Symbol symbol = getLineSymbol(mStoreWidth, mStoreColor);
        removeAll();
        Graphic graphic = new Graphic(getAllGraphics().get(0).getGeometry(), symbol);
        setData(graphic);
        mMapView.refresh();
    }

    /**
     * Splits the packed ARGB int into the separate channels that Symbol.Color holds; for the
     * default 0xff000000 that is alpha 255 and red, green and blue 0.
     */
    private Symbol getLineSymbol(int store_width, int store_color) {
        Symbol lineSymbol = new Symbol();
        Symbol.Color lineColor = lineSymbol.new Color();
        lineColor.red = Color.red(store_color);
        lineColor.green = Color.green(store_color);
        lineColor.blue = Color.blue(store_color);
        lineColor.alpha = Color.alpha(store_color);
        lineSymbol.setLineSymbol(lineColor, store_width);
        return lineSymbol;

    }

    /**
     * Records the points and style in the fields as a side effect, so the constructors need not
     * set them again, then copies the points in order into the array that setPolyLine takes.
     */
    private Graphic drawLine(List<GeoPoint> points, int color, int width) {
        mStoreColor = color;
        mStoreWidth = width;
        mLinePoints.clear();
        mLinePoints.addAll(points);
        int i = 0;
        Geometry lineGeometry = new Geometry();
        GeoPoint[] linePoints = new GeoPoint[points.size()];
        for (GeoPoint point : points) {
            linePoints[i++] = point;
        }
        lineGeometry.setPolyLine(linePoints);
        Symbol lineSymbol = getLineSymbol(width, color);
        return new Graphic(lineGeometry, lineSymbol);
    }
}
