package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu Map SDK's MapView, written from the project's calls only.
 * A plain background with the overlays drawn on it as shapes: no tiles, no network.
 * Positions use web-Mercator with 256-pixel tiles, in pixels relative to this view's top-left
 * corner. Child views with MapView.LayoutParams are placed at their point.
 */
public class MapView extends ViewGroup {

    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 19f;

    private static final int BACKGROUND_COLOR = 0xFFEFEDE6;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final double EQUATOR_METERS = 40075016.686;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private final Projection mProjection = new MercatorProjection();
    private final GestureDetector mGestures;

    private GeoPoint mCenter = new GeoPoint(0, 0);
    private float mZoom = 12f;

    private MKMapViewListener mViewListener;
    private boolean mLoadPending = false;
    private MKMapTouchListener mTouchListener;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                int x = (int) e.getX();
                int y = (int) e.getY();
                List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    if (overlays.get(i).tapAt(x, y, MapView.this)) {
                        return true;
                    }
                }
                if (mTouchListener != null) {
                    mTouchListener.onMapClick(mProjection.fromPixels(x, y));
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mTouchListener != null) {
                    mTouchListener.onMapDoubleClick(mProjection.fromPixels((int) e.getX(), (int) e.getY()));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mTouchListener != null) {
                    mTouchListener.onMapLongClick(mProjection.fromPixels((int) e.getX(), (int) e.getY()));
                }
            }
        });
    }

    public MapController getController() {
        return mController;
    }

    /**
     * The live list: overlays are drawn in list order, so the last one is on top.
     */
    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    /**
     * Redraws the overlays and re-places the child views.
     */
    public void refresh() {
        requestLayout();
        invalidate();
    }

    public Projection getProjection() {
        return mProjection;
    }

    /**
     * No traffic layer in the stand-in.
     */
    public void setTraffic(boolean on) {
    }

    /**
     * No satellite layer in the stand-in.
     */
    public void setSatellite(boolean on) {
    }

    /**
     * The largest whole zoom level, within 3..19, at which both points fit in this view.
     */
    public float getZoomToBound(GeoPoint a, GeoPoint b) {
        double dx = Math.abs(mercatorX(a) - mercatorX(b)) * 256.0;
        double dy = Math.abs(mercatorY(a) - mercatorY(b)) * 256.0;
        double zoom = MAX_ZOOM;
        if (dx > 0) {
            zoom = Math.min(zoom, log2(Math.max(getWidth(), 1) / dx));
        }
        if (dy > 0) {
            zoom = Math.min(zoom, log2(Math.max(getHeight(), 1) / dy));
        }
        return clampZoom((float) Math.floor(zoom));
    }

    /**
     * The stand-in has no zoom buttons of its own.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public void regMapTouchListner(MKMapTouchListener listener) {
        mTouchListener = listener;
    }

    /**
     * onMapLoadFinish is posted to the main thread once this view has a size.
     */
    public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
        mViewListener = listener;
        mLoadPending = true;
        fireLoadedWhenSized();
    }

    /**
     * This stub only drops the two listeners. The SDK's MapView releases the map's resources here.
     */
    public void destroy() {
        mViewListener = null;
        mTouchListener = null;
    }

    /**
     * Empty in this stub. The SDK's MapView pauses its map rendering here.
     */
    public void onPause() {
    }

    /**
     * Empty in this stub. The SDK's MapView resumes the rendering that onPause stopped.
     */
    public void onResume() {
    }

    GeoPoint getMapCenter() {
        return mCenter;
    }

    float getZoomLevel() {
        return mZoom;
    }

    void moveCamera(GeoPoint center, float zoom) {
        if (center != null) {
            mCenter = center;
        }
        mZoom = clampZoom(zoom);
        refresh();
    }

    /**
     * Pixels covered by the given distance at the given point's latitude.
     */
    float metersToPixelsAt(GeoPoint point, int meters) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, point.getLatitudeE6() / 1e6));
        return (float) (mProjection.metersToEquatorPixels(meters) / Math.cos(Math.toRadians(lat)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestures.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
            overlay.draw(canvas, this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int x = 0;
            int y = 0;
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof LayoutParams && ((LayoutParams) params).point != null) {
                LayoutParams lp = (LayoutParams) params;
                Point p = mProjection.toPixels(lp.point, null);
                x = p.x;
                y = p.y - lp.mOffsetY;
                int horizontal = lp.mAlignment & Gravity.HORIZONTAL_GRAVITY_MASK;
                if (horizontal == Gravity.CENTER_HORIZONTAL) {
                    x -= w / 2;
                } else if (horizontal == Gravity.RIGHT) {
                    x -= w;
                }
                int vertical = lp.mAlignment & Gravity.VERTICAL_GRAVITY_MASK;
                if (vertical == Gravity.BOTTOM) {
                    y -= h;
                } else if (vertical == Gravity.CENTER_VERTICAL) {
                    y -= h / 2;
                }
            }
            child.layout(x, y, x + w, y + h);
        }
        fireLoadedWhenSized();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null,
                Gravity.TOP | Gravity.LEFT);
    }

    private void fireLoadedWhenSized() {
        if (mLoadPending && mViewListener != null && getWidth() > 0 && getHeight() > 0) {
            mLoadPending = false;
            final MKMapViewListener listener = mViewListener;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onMapLoadFinish();
                }
            });
        }
    }

    private double worldSize() {
        return 256.0 * Math.pow(2, mZoom);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    /** 0..1 from longitude -180..180. */
    private static double mercatorX(GeoPoint p) {
        return (p.getLongitudeE6() / 1e6 + 180.0) / 360.0;
    }

    /** 0..1 from the northern to the southern edge of the Mercator square. */
    private static double mercatorY(GeoPoint p) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getLatitudeE6() / 1e6));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private class MercatorProjection implements Projection {

        @Override
        public Point toPixels(GeoPoint point, Point out) {
            Point result = out != null ? out : new Point();
            double size = worldSize();
            result.x = (int) Math.round((mercatorX(point) - mercatorX(mCenter)) * size + getWidth() / 2.0);
            result.y = (int) Math.round((mercatorY(point) - mercatorY(mCenter)) * size + getHeight() / 2.0);
            return result;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double size = worldSize();
            double mx = mercatorX(mCenter) + (x - getWidth() / 2.0) / size;
            double my = mercatorY(mCenter) + (y - getHeight() / 2.0) / size;
            double lon = mx * 360.0 - 180.0;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
            return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
        }

        @Override
        public float metersToEquatorPixels(float meters) {
            return (float) (meters * worldSize() / EQUATOR_METERS);
        }
    }

    /**
     * Places a child with its alignment point (e.g. BOTTOM | CENTER: bottom centre) at point.
     * A child without a point sits at the top-left corner.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public GeoPoint point;
        final int mAlignment;
        int mOffsetY;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            mAlignment = alignment;
        }
    }
}
