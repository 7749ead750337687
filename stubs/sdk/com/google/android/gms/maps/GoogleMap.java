package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.OverlayHost;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.GoogleMap), written from the
 * project's callers. Not a View: it holds the markers, circles, polylines, camera and listeners, and
 * the view made by SupportMapFragment draws them as plain shapes. No tiles, no network. Camera
 * changes are applied at once, also by animateCamera. Call it on the main thread.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 3;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    final List<Marker> mMarkers = new ArrayList<Marker>();
    final List<Circle> mCircles = new ArrayList<Circle>();
    final List<Polyline> mPolylines = new ArrayList<Polyline>();
    Marker mInfoMarker;

    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = MIN_ZOOM;

    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private OnMapClickListener mMapClickListener;
    private OnMapLongClickListener mMapLongClickListener;
    private OnMapLoadedCallback mMapLoadedCallback;

    private MapCanvasView mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final OverlayHost mHost = new OverlayHost() {
        @Override
        public void overlayChanged() {
            changed();
        }

        @Override
        public void overlayRemoved(Object overlay) {
            mMarkers.remove(overlay);
            mCircles.remove(overlay);
            mPolylines.remove(overlay);
            if (overlay == mInfoMarker) {
                hideInfoWindow(mInfoMarker);
            }
            changed();
        }

        @Override
        public void showInfoWindow(Marker marker) {
            if (!mMarkers.contains(marker) || !marker.isVisible()) {
                return;
            }
            mInfoMarker = marker;
            if (mView != null) {
                // The adapter's view is added as a live child, so later changes to it show on
                // screen; Google Maps draws the info window once as an image and ignores later
                // changes to the view.
                mView.setInfoWindow(buildInfoWindow(mView.getContext(), marker));
            }
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (marker == mInfoMarker) {
                mInfoMarker = null;
                if (mView != null) {
                    mView.setInfoWindow(null);
                }
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker == mInfoMarker;
        }
    };

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mHost);
        mMarkers.add(marker);
        changed();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, mHost);
        mCircles.add(circle);
        changed();
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mHost);
        mPolylines.add(polyline);
        changed();
        return polyline;
    }

    /** Removes every marker, circle and polyline. */
    public void clear() {
        mHost.hideInfoWindow(mInfoMarker);
        mMarkers.clear();
        mCircles.clear();
        mPolylines.clear();
        changed();
    }

    public void moveCamera(CameraUpdate update) {
        switch (update.mKind) {
            case CameraUpdate.KIND_TARGET:
                mTarget = update.mTarget;
                break;
            case CameraUpdate.KIND_TARGET_ZOOM:
                mTarget = update.mTarget;
                mZoom = clampZoom(update.mZoom);
                break;
            case CameraUpdate.KIND_ZOOM_BY:
                mZoom = clampZoom(mZoom + update.mZoom);
                break;
            case CameraUpdate.KIND_ZOOM_TO:
                mZoom = clampZoom(update.mZoom);
                break;
            case CameraUpdate.KIND_BOUNDS:
                fitBounds(update);
                break;
        }
        changed();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        int width = mView == null ? 0 : mView.getWidth();
        int height = mView == null ? 0 : mView.getHeight();
        return new Projection(mTarget, mZoom, width, height);
    }

    /** null restores the default window (title and snippet). */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mMapLongClickListener = listener;
    }

    /** The callback fires once, on the main looper, as soon as the map view has been laid out. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mMapLoadedCallback = callback;
        deliverLoaded();
    }

    /** Does nothing: the plain map looks the same in every type. */
    public void setMapType(int type) {
    }

    /** Does nothing: the stand-in has no my-location layer and never reports a location. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /**
     * The listener is dropped and never called; Google Maps calls it with each my-location fix
     * while the my-location layer is on.
     */
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
    }

    public Location getMyLocation() {
        return null;
    }

    // ---- used by MapCanvasView and SupportMapFragment ----

    void attachView(MapCanvasView view) {
        mView = view;
        if (mInfoMarker != null) {
            view.setInfoWindow(buildInfoWindow(view.getContext(), mInfoMarker));
        }
    }

    void detachView(MapCanvasView view) {
        if (mView == view) {
            mView = null;
        }
    }

    /** Called by the view after each layout. */
    void deliverLoaded() {
        if (mMapLoadedCallback == null || mView == null
                || mView.getWidth() <= 0 || mView.getHeight() <= 0) {
            return;
        }
        final OnMapLoadedCallback callback = mMapLoadedCallback;
        mMapLoadedCallback = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    /** A tap on a marker shows its info window. */
    void markerTapped(Marker marker) {
        // Only the info window is shown and the camera stays put; Google Maps, by default, also
        // moves the camera to centre on the tapped marker.
        marker.showInfoWindow();
    }

    /** A tap on the map away from markers and the info window closes the window. */
    void mapTapped(LatLng point) {
        mHost.hideInfoWindow(mInfoMarker);
        if (mMapClickListener != null) {
            mMapClickListener.onMapClick(point);
        }
    }

    void mapLongPressed(LatLng point) {
        if (mMapLongClickListener != null) {
            mMapLongClickListener.onMapLongClick(point);
        }
    }

    void infoWindowClicked() {
        if (mInfoWindowClickListener != null && mInfoMarker != null) {
            mInfoWindowClickListener.onInfoWindowClick(mInfoMarker);
        }
    }

    /** Redraws the attached view after the camera or an overlay changed. */
    private void changed() {
        if (mView != null) {
            mView.mapChanged();
        }
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /**
     * Centres on the bounds and, when the view has a size, picks the largest zoom at which the
     * bounds fit inside the view less the padding.
     */
    private void fitBounds(CameraUpdate update) {
        double x1 = Projection.worldX(update.mBounds.southwest.longitude);
        double x2 = Projection.worldX(update.mBounds.northeast.longitude);
        double y1 = Projection.worldY(update.mBounds.southwest.latitude);
        double y2 = Projection.worldY(update.mBounds.northeast.latitude);
        mTarget = Projection.fromWorld((x1 + x2) / 2, (y1 + y2) / 2);

        int width = (mView == null ? 0 : mView.getWidth()) - 2 * update.mPadding;
        int height = (mView == null ? 0 : mView.getHeight()) - 2 * update.mPadding;
        // With no laid-out view, or padding that leaves no room, only the centre moves and the
        // zoom is kept; Google Maps throws IllegalStateException when newLatLngBounds without a
        // size is applied before layout.
        if (width <= 0 || height <= 0) {
            return;
        }
        double spanX = Math.abs(x2 - x1) * Projection.TILE_SIZE;
        double spanY = Math.abs(y2 - y1) * Projection.TILE_SIZE;
        double fit = Math.min(spanX == 0 ? Double.POSITIVE_INFINITY : width / spanX,
                spanY == 0 ? Double.POSITIVE_INFINITY : height / spanY);
        mZoom = clampZoom((float) (Math.log(fit) / Math.log(2)));
    }

    /**
     * The adapter's window, else its contents in a plain frame, else a plain frame with the
     * marker's title and snippet. null when there is nothing to show.
     */
    private View buildInfoWindow(Context context, Marker marker) {
        if (mInfoWindowAdapter != null) {
            View window = mInfoWindowAdapter.getInfoWindow(marker);
            if (window != null) {
                return window;
            }
            View contents = mInfoWindowAdapter.getInfoContents(marker);
            if (contents != null) {
                return frame(context, contents);
            }
        }
        if (marker.getTitle() == null && marker.getSnippet() == null) {
            return null;
        }
        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        if (marker.getTitle() != null) {
            TextView title = new TextView(context);
            title.setTextColor(Color.BLACK);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setText(marker.getTitle());
            text.addView(title);
        }
        if (marker.getSnippet() != null) {
            TextView snippet = new TextView(context);
            snippet.setTextColor(Color.DKGRAY);
            snippet.setText(marker.getSnippet());
            text.addView(snippet);
        }
        return frame(context, text);
    }

    private static View frame(Context context, View contents) {
        LinearLayout frame = new LinearLayout(context);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        frame.setPadding(padding, padding, padding, padding);
        frame.setBackgroundColor(Color.WHITE);
        MapCanvasView.detach(contents);
        frame.addView(contents);
        return frame;
    }
}
