/*
 * Keeps graphics in the order they were set and asks its MapView to redraw on every change. In
 * draw() it projects each geometry to pixels: circles get their fill and then their stroke, and
 * polylines need at least two points and use the stroke colour when no line colour is set.
 */
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu Map SDK's GraphicsOverlay, written from the project's calls only.
 * Draws its graphics as plain circles and lines.
 */
public class GraphicsOverlay extends Overlay {

    private final MapView mOwner;
    private final List<Graphic> mGraphics = new ArrayList<Graphic>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicsOverlay(MapView mapView) {
        mOwner = mapView;
    }

    public void setData(Graphic graphic) {
        mGraphics.add(graphic);
        mOwner.invalidate();
    }

    public void removeAll() {
        mGraphics.clear();
        mOwner.invalidate();
    }

    /**
     * A copy, in the order the graphics were set.
     */
    public List<Graphic> getAllGraphics() {
        return new ArrayList<Graphic>(mGraphics);
    }

    @Override
    void draw(Canvas canvas, MapView mapView) {
        Projection projection = mapView.getProjection();
        for (Graphic graphic : mGraphics) {
            Geometry geometry = graphic.getGeometry();
            Symbol symbol = graphic.mSymbol;
            if (geometry == null || symbol == null) {
                continue;
            }
            if (geometry.mCenter != null) {
                drawCircle(canvas, mapView, projection, geometry, symbol);
            } else if (geometry.mPoints != null && geometry.mPoints.length > 1) {
                drawLine(canvas, projection, geometry.mPoints, symbol);
            }
        }
    }

    private void drawCircle(Canvas canvas, MapView mapView, Projection projection, Geometry geometry, Symbol symbol) {
        Point center = projection.toPixels(geometry.mCenter, null);
        float radius = mapView.metersToPixelsAt(geometry.mCenter, geometry.mRadiusMeters);
        if (symbol.mFill != null) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(symbol.mFill.toArgb());
            canvas.drawCircle(center.x, center.y, radius, mPaint);
        }
        if (symbol.mStroke != null && symbol.mStroke.mColor != null && symbol.mStroke.mWidth > 0) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(symbol.mStroke.mWidth);
            mPaint.setColor(symbol.mStroke.mColor.toArgb());
            canvas.drawCircle(center.x, center.y, radius, mPaint);
        }
    }

    private void drawLine(Canvas canvas, Projection projection, GeoPoint[] points, Symbol symbol) {
        Symbol.Color color = symbol.mLineColor;
        int width = symbol.mLineWidth;
        if (color == null && symbol.mStroke != null) {
            color = symbol.mStroke.mColor;
            width = symbol.mStroke.mWidth;
        }
        if (color == null) {
            return;
        }
        Path path = new Path();
        Point p = new Point();
        for (int i = 0; i < points.length; i++) {
            projection.toPixels(points[i], p);
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(width);
        mPaint.setColor(color.toArgb());
        canvas.drawPath(path, mPaint);
    }
}
