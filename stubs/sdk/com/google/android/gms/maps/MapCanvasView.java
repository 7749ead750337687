package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for Google Maps Android API v2; not an SDK type. The view of the stand-in
 * SupportMapFragment: a plain background with the GoogleMap's circles, polylines and markers drawn
 * as plain shapes, and the shown info window as its only child, placed above its marker. Taps and
 * long presses go to the GoogleMap.
 */
class MapCanvasView extends ViewGroup {

    private static final int BACKGROUND = 0xffe8e4d8;
    private static final int DEFAULT_MARKER = 0xffd03030;

    private final GoogleMap mMap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<Integer, Bitmap> mIcons = new HashMap<Integer, Bitmap>();
    private final Bitmap mDefaultIcon;
    private final GestureDetector mGestures;
    private InfoWindowFrame mInfoWindow;

    MapCanvasView(Context context, GoogleMap map) {
        super(context);
        mMap = map;
        setWillNotDraw(false);

        int size = (int) (20 * context.getResources().getDisplayMetrics().density);
        // A marker without an icon gets a plain red dot of 20 dp; Google Maps draws its default
        // pin.
        mDefaultIcon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(DEFAULT_MARKER);
        new Canvas(mDefaultIcon).drawCircle(size / 2f, size / 2f, size / 2f, paint);

        // Only taps and long presses are handled, so dragging, pinching and double taps leave the
        // camera unchanged; Google Maps pans on drag and zooms on pinch and double tap.
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Marker marker = markerAt((int) e.getX(), (int) e.getY());
                if (marker != null) {
                    mMap.markerTapped(marker);
                } else {
                    mMap.mapTapped(pointAt(e));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mMap.mapLongPressed(pointAt(e));
            }
        });

        map.attachView(this);
    }

    static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    void mapChanged() {
        requestLayout();
        invalidate();
    }

    /** Replaces the shown info window; null removes it. */
    void setInfoWindow(View window) {
        if (mInfoWindow != null) {
            mInfoWindow.removeAllViews();
            removeView(mInfoWindow);
            mInfoWindow = null;
        }
        if (window != null) {
            detach(window);
            mInfoWindow = new InfoWindowFrame(getContext());
            mInfoWindow.addView(window, new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(mInfoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        mapChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (mInfoWindow != null) {
            mInfoWindow.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Marker marker = mMap.mInfoMarker;
        if (mInfoWindow != null && marker != null) {
            // The window's bottom centre sits on the middle of the marker icon's top edge.
            Point p = mMap.getProjection().toScreenLocation(marker.getPosition());
            Bitmap icon = iconOf(marker);
            int x = p.x + Math.round((0.5f - marker.getAnchorU()) * icon.getWidth());
            int y = p.y - Math.round(marker.getAnchorV() * icon.getHeight());
            int w = mInfoWindow.getMeasuredWidth();
            int h = mInfoWindow.getMeasuredHeight();
            mInfoWindow.layout(x - w / 2, y - h, x - w / 2 + w, y);
        }
        mMap.deliverLoaded();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        Projection projection = mMap.getProjection();

        for (Circle circle : mMap.mCircles) {
            if (!circle.isVisible() || circle.getCenter() == null) {
                continue;
            }
            Point c = projection.toScreenLocation(circle.getCenter());
            float radius = projection.metresToPixels(circle.getCenter(), circle.getRadius());
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(circle.getFillColor());
            canvas.drawCircle(c.x, c.y, radius, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            // A stroke width of 0 gives Paint's one-pixel hairline, so a thin outline is still
            // drawn; Google Maps draws no outline at width 0.
            mPaint.setStrokeWidth(circle.getStrokeWidth());
            mPaint.setColor(circle.getStrokeColor());
            canvas.drawCircle(c.x, c.y, radius, mPaint);
        }

        for (Polyline polyline : mMap.mPolylines) {
            List<LatLng> points = polyline.getPoints();
            if (points.size() < 2) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                Point p = projection.toScreenLocation(points.get(i));
                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(polyline.getWidth());
            mPaint.setColor(polyline.getColor());
            canvas.drawPath(path, mPaint);
        }

        mPaint.setColor(Color.BLACK);
        for (Marker marker : mMap.mMarkers) {
            if (!marker.isVisible()) {
                continue;
            }
            Point p = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = iconOf(marker);
            canvas.drawBitmap(icon, p.x - marker.getAnchorU() * icon.getWidth(),
                    p.y - marker.getAnchorV() * icon.getHeight(), null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestures.onTouchEvent(event);
    }

    private LatLng pointAt(MotionEvent e) {
        return mMap.getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY()));
    }

    /** The topmost visible marker whose icon covers (x, y), or null. */
    private Marker markerAt(int x, int y) {
        Projection projection = mMap.getProjection();
        for (int i = mMap.mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMap.mMarkers.get(i);
            if (!marker.isVisible()) {
                continue;
            }
            Point p = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = iconOf(marker);
            float left = p.x - marker.getAnchorU() * icon.getWidth();
            float top = p.y - marker.getAnchorV() * icon.getHeight();
            if (x >= left && x <= left + icon.getWidth() && y >= top && y <= top + icon.getHeight()) {
                return marker;
            }
        }
        return null;
    }

    /** The marker's icon decoded from its drawable resource; a plain dot when it has none. */
    private Bitmap iconOf(Marker marker) {
        BitmapDescriptor descriptor = marker.getIcon();
        if (descriptor == null) {
            return mDefaultIcon;
        }
        Bitmap icon = mIcons.get(descriptor.getResourceId());
        if (icon == null) {
            icon = BitmapFactory.decodeResource(getResources(), descriptor.getResourceId());
            if (icon == null) {
                icon = mDefaultIcon;
            }
            mIcons.put(descriptor.getResourceId(), icon);
        }
        return icon;
    }

    /** Holds the info window; a tap anywhere on it is an info-window click. */
    private class InfoWindowFrame extends FrameLayout {

        InfoWindowFrame(Context context) {
            super(context);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMap.infoWindowClicked();
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return true;
        }
    }
}
