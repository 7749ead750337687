/*
 * Replays a recorded track one point per tick. A DrawHistoryTask thread posts message 1 to handler
 * every mInterval milliseconds while mPlayIndex is below the list size. handler calls drawHistory
 * on its own thread, which draws the current point, extends the black polyline, moves the vehicle
 * icon and advances mPlayIndex. pause sets the shared mIsStop flag so ticks are ignored without
 * ending the thread. stop and goToFirst also clear the overlays.
 */
package com.bratara.MTSafe.map.Baidu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.bratara.MTSafe.R;
import com.bratara.MTSafe.common.IconTool;
import com.bratara.MTSafe.datastructure.LatLngInfo;
import com.bratara.MTSafe.datastructure.SimpleLocationInfo;
import com.bratara.MTSafe.map.Baidu.DataStructure.Marker;
import com.bratara.MTSafe.map.Baidu.DataStructure.MarkerItem;
import com.bratara.MTSafe.map.Baidu.DataStructure.PolyLine;
import com.bratara.MTSafe.map.Interface.IMapHistoryController;
import com.bratara.MTSafe.map.MeiMapType;

import java.util.ArrayList;
import java.util.List;

public class MLGBMapHistroyController extends MLGBMapController implements IMapHistoryController {
    /**
     * Delay between ticks in milliseconds, kept between 250 and 3000. The worker reads it at each
     * sleep, so a change takes effect on the next tick.
     */
    private long mInterval = 3000;
    private List<SimpleLocationInfo> mLocationInfos = new ArrayList<SimpleLocationInfo>();

    /**
     * Index of the next point to draw; handler advances it, and the worker compares it with the
     * list size.
     */
    private int mPlayIndex = 0;

    private PolyLine mHistoryLine = null;
    private Thread mDrawHistoryThread;

    private Marker mMarker;
    private MarkerItem mVehicleMarker;
    /**
     * Set by pause and at the end of the track; while it is true, ticks draw nothing.
     */
    private boolean mIsStop = false;

    /**
     * Marker count limit used in drawHistory to hide markers that fall further back than this.
     */
    private int mHistoryPointCount = 50;
    private List<MarkerItem> mHistoryMarkers = new ArrayList<MarkerItem>();

    public MLGBMapHistroyController(MapView mapView, Context context) {
        super(mapView, context);
        mapZoomTo(17);
        mPlayIndex = 0;
        mMarker = new Marker(context.getResources().getDrawable(R.drawable.center_point), mapView, MeiMapType.TYPE_CONTROLLER_HISTORY);
        mapView.getOverlays().add(mMarker);
    }

    public MLGBMapHistroyController(MapView mapView, Context context, int historyPointCount) {
        super(mapView, context);
        mapZoomTo(17);
        this.mHistoryPointCount = historyPointCount;
        mMarker = new Marker(context.getResources().getDrawable(R.drawable.center_point), mapView, MeiMapType.TYPE_CONTROLLER_HISTORY);
        mapView.getOverlays().add(mMarker);
    }

    @Override
    public void speedUp() {
        // Halving speeds playback: 3000, 1500, 750, 375, then 187 is raised to 250.
        mInterval /= 2;
        if (mInterval <= 250) {
            mInterval = 250;
        }
    }

    @Override
    public void slowDown() {
        mInterval *= 2;
        if (mInterval >= 3000) {
            mInterval = 3000;
        }
    }

    @Override
    public void stop() {
        // The index is reset before pausing, so the next play starts from the first point.
        mPlayIndex = 0;

        pause();
        clearAllOverlayers();
    }

    @Override
    public void pause() {
        mIsStop = true;
    }

    /**
     * The first call only creates the thread. Later calls clear the pause flag and start the
     * thread unless it is already running; a finished thread is replaced first, as a thread
     * starts only once.
     */
    @Override
    public void play() {
        if (mDrawHistoryThread == null) {
            createThread();
        } else {
            mIsStop = false;
            createThread();
            if (mDrawHistoryThread.getState() == Thread.State.NEW) {
                mDrawHistoryThread.start();
            }
        }
    }

    @Override
    public void goToFirst() {
        clearAllOverlayers();
        mPlayIndex = 0;
    }

    @Override
    public void goToLast() {
        // With the index at the last point, the worker posts one more tick and playback ends.
        mPlayIndex = mLocationInfos.size() - 1;
    }

    @Override
    public void drawHistoryLine(List<SimpleLocationInfo> locationInfos) {
        // createThread makes the thread non-null, so play takes its start branch and playback
        // begins at once.
        mPlayIndex = 0;
        this.mLocationInfos = locationInfos;
        createThread();
        play();
    }

    @Override
    public void redrawHistoryLine(List<SimpleLocationInfo> locationInfos) {
        mPlayIndex = 0;
        this.mLocationInfos = locationInfos;
        // stop clears the old overlays; a still-running worker is kept by createThread and then
        // reads the new list.
        stop();
        createThread();
        play();
    }

    /**
     * Draws a marker at the point after mapping it with gps2Baidu. anchorY goes to setAnchor: 0.9
     * for the start icon, 0.5 for the vehicle icon.
     */
    private MarkerItem drawHistoryStartEndMarker(SimpleLocationInfo info, int drawableId, float anchorY) {
        Drawable drawable = mContext.getResources().getDrawable(drawableId);
        // 把车添加到图层上并显示
        GeoPoint pt = mXzplus.gps2Baidu(new LatLngInfo(info.Latitude, info.Longitude));
        MarkerItem marker = new MarkerItem(drawable, pt, mMarker);
        marker.setCenter(pt, false);
        marker.setAnchor(0.5f, anchorY);
        marker.refresh();
        mMarker.panToMarker();

        return marker;
    }

    @Override
    public Marker getMarker() {
        return mMarker;
    }

    private void drawHistory() {
        // A tick that arrives after the last point draws nothing.
        if (!mIsStop && mPlayIndex < mLocationInfos.size()) {
            SimpleLocationInfo info = mLocationInfos.get(mPlayIndex);
            MarkerItem marker = null;
            // Point 0 gets the start icon; other points get a direction marker titled with speed
            // and time, such as "40km/h " followed by GTime.
            if (mPlayIndex == 0) {
                marker = this.drawHistoryStartEndMarker(info, R.drawable.icon_start, 0.9f);
            } else {
                marker = drawHistoryDirectionMarker(info);
                String date = info.GTime;
                String snippet = info.Speed + "km/h" + " " + date;
                marker.setTitle(snippet);
            }

            mPlayIndex++;

            mHistoryMarkers.add(marker);
            mMarker.removeAll();

            if (mHistoryMarkers.size() > mHistoryPointCount) {
                // With a limit of 50, the 51st marker hides index 0 and the 52nd hides index 1.
                mHistoryMarkers.get(mHistoryMarkers.size() - 1 - mHistoryPointCount).hide();
            }

            if (mPlayIndex > 0) {
                // 初始化线段
                if (mHistoryLine == null) {
                    // On the first tick getLineArray holds only point 0; later ticks append the
                    // new marker center instead of rebuilding the line.
                    mHistoryLine = drawPolyline(getLineArray(), mContext.getResources().getColor(android.R.color.black), 5);
                } else {
                    // 历史线段添加坐标
                    List<GeoPoint> pointList = mHistoryLine.getPoints();
                    pointList.add(marker.getCenter());
                    mHistoryLine.setPoints(pointList);
                }


                if (mPlayIndex > 1) {
                    // After the increment this is the marker of the previous point; drawing point
                    // 5 hides marker 4.
                    mHistoryMarkers.get(mPlayIndex - 2).hide();
                }
            }

            // 车
            if (mVehicleMarker != null) {
                mVehicleMarker.hide();
                mVehicleMarker = null;
            }
            // The moving vehicle icon is replaced on each tick and turned by the point's
            // Direction.
            mVehicleMarker = drawHistoryStartEndMarker(info, IconTool.getRealTimeDirectionMarker(info.Direction), 0.5f);
        }
    }

    private List<LatLngInfo> getLineArray() {
        List<LatLngInfo> latLngs = new ArrayList<LatLngInfo>();
        // Collects the points before mPlayIndex, meaning the ones already drawn.
        for (int i = 0; i < mPlayIndex; i++) {
            SimpleLocationInfo info = mLocationInfos.get(i);
            LatLngInfo latLng = new LatLngInfo(info.Latitude, info.Longitude);
            latLngs.add(latLng);
        }
        return latLngs;
    }

    /**
     * Only posts ticks; drawing happens in handler on the thread that owns its Looper.
     */
    public class DrawHistoryTask implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    // While paused, ticks keep being posted but drawHistory ignores them, so
                    // mPlayIndex stays put. An interrupt (destoryThread) ends the thread.
                    while (mPlayIndex < mLocationInfos.size()) {
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);

                        Thread.sleep(mInterval);
                    }
                    // At the end of the track the flag stays set, so the next run needs play to
                    // clear it.
                    pause();
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    public void destoryThread() {
        // Needs a non-null thread; the interrupt wakes the sleep, and the catch block returns and
        // ends the worker.
        mDrawHistoryThread.interrupt();
        this.mDrawHistoryThread = null;
    }

    private void createThread() {
        // A thread can be started only once, so a terminated one is replaced while a running one
        // is kept.
        if (mDrawHistoryThread == null || mDrawHistoryThread.getState() == Thread.State.TERMINATED) {
            mDrawHistoryThread = new Thread(new DrawHistoryTask());
        }
    }

    public void clearAllOverlayers() {
        // Removes every overlay on the map view, then adds only mMarker back.
        mMapView.getOverlays().clear();
        // The next run starts a new line and marker list on the emptied marker overlay.
        mHistoryLine = null;
        mHistoryMarkers.clear();
        mMarker.removeAll();
        mMapView.getOverlays().add(mMarker);
        resizeMap();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the controller;
     * message 1 means one draw tick.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    drawHistory();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public boolean isValid() {
        return true;
    }
}
