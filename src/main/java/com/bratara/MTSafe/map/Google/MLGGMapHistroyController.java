/*
 * Replays a recorded list of location points on a Google map, one point per tick. A background
 * thread running DrawHistoryTask sleeps interval ms between ticks and posts a message to handler,
 * whose handleMessage runs drawHistory on the thread that built the controller; playIndex, isStop,
 * interval and locationInfos are shared by both threads. Each tick adds a hidden marker for the
 * point and extends the black track line. It also shows the previous point's marker and moves the
 * vehicle marker and the camera onto the new point. Pause and the speed methods work by changing
 * that shared state, which the loop and drawHistory read on the next tick.
 */
package com.bratara.MTSafe.map.Google;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.bratara.MTSafe.R;
import com.bratara.MTSafe.common.IconTool;
import com.bratara.MTSafe.datastructure.LatLngInfo;
import com.bratara.MTSafe.datastructure.SimpleLocationInfo;
import com.bratara.MTSafe.map.Interface.IMapHistoryController;

import java.util.ArrayList;
import java.util.List;

public class MLGGMapHistroyController extends MLGGMapController implements
        IMapHistoryController {

    /**
     * Delay in ms between ticks, kept between 250 and 3000 by speedUp and slowDown.
     */
    private long interval = 3000;
    /**
     * Playback thread; null until createThread runs, and set back to null by destoryThread.
     */
    private Thread mDrawHistoryThread;
    private List<SimpleLocationInfo> locationInfos = new ArrayList<SimpleLocationInfo>();
    private Marker myVehicleMarker;
    /**
     * Index of the next point to draw; drawHistory advances it on the handler thread, and the
     * playback loop reads it to decide when to end.
     */
    private int playIndex = 0;

    // 轨迹线
    private Polyline historyLine = null;
    // 历史里程状态
    private boolean isStop = false;
    // 保存线所需的点
    private int historyPointCount = 50;

    /**
     * One marker per drawn point, in point order; only the most recent historyPointCount of them
     * stay on the map.
     */
    private List<Marker> historyMarkers = new ArrayList<Marker>();

    /**
     * Built with no looper argument, so it is bound to the looper of the thread that constructs
     * the controller, and drawHistory runs there. Message what 1 is the only tick type.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    drawHistory();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Zooms the camera to level 17 when a map is present; the marker limit keeps its default of
     * 50.
     */
    public MLGGMapHistroyController(GoogleMap gMap, Context context) {
        super(gMap, context);
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.zoomTo(17.0f));
        }
        playIndex = 0;
    }

    /**
     * saveNum sets how many point markers stay on the map at once.
     */
    public MLGGMapHistroyController(GoogleMap gMap, Context context,
                                    int saveNum) {
        super(gMap, context);
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.zoomTo(17.0f));
        }
        playIndex = 0;
        this.historyPointCount = saveNum;
    }

    @Override
    public void speedUp() {
        // Halves the delay, floored at 250 ms: from 3000 the steps are 1500, 750, 375, then 187,
        // which is raised to 250.
        interval /= 2;
        if (interval <= 250) {
            interval = 250;
        }
    }

    @Override
    public void slowDown() {
        // Doubles the delay, capped at 3000 ms: from 250 the steps are 500, 1000, 2000, then 4000,
        // which is lowered to 3000.
        interval *= 2;
        if (interval >= 3000) {
            interval = 3000;
        }
    }

    @Override
    public void stop() {
        // The playback thread is not ended here; with playIndex back at 0 it keeps posting ticks,
        // which are ignored until play() clears the pause flag.
        playIndex = 0;
        pause();
        clearAllOverlayers();
    }

    @Override
    public void pause() {
        isStop = true;
    }

    @Override
    public void play() {

        // The first call only creates the thread. A later call clears the pause flag, so a running
        // loop resumes drawing, and starts the thread if it has not run yet; a thread that has
        // ended (playback done or destoryThread) is replaced by a new one.
        if (mDrawHistoryThread == null) {
            createThread();
        } else {
            if (mDrawHistoryThread.getState() == Thread.State.TERMINATED) {
                mDrawHistoryThread = new Thread(new DrawHistoryTask());
            }
            isStop = false;
            if (mDrawHistoryThread.getState() == Thread.State.NEW) {
                mDrawHistoryThread.start();
            }
        }
    }

    @Override
    public void goToFirst() {
        // Leaves the pause flag alone, so a running loop redraws from the start marker on its next
        // tick.
        clearAllOverlayers();
        playIndex = 0;
    }

    @Override
    public void goToLast() {
        playIndex = locationInfos.size() - 1;
    }

    @Override
    public void drawHistoryLine(List<SimpleLocationInfo> infos) {
        // createThread makes a thread only when none exists, so play() then starts it; a thread
        // that is already running just continues with the new list. The map is not cleared here,
        // unlike in redrawHistoryLine.
        playIndex = 0;
        locationInfos = infos;
        createThread();
        play();
    }

    @Override
    public void redrawHistoryLine(List<SimpleLocationInfo> infos) {
        playIndex = 0;
        locationInfos = infos;
        // stop() resets the index, clears the map and sets the pause flag, which the play() below
        // clears.
        stop();
        createThread();
        play();
    }

    private Marker drawHistoryStartEndMarker(SimpleLocationInfo info,
                                             int resId, float anchor) {
        // Converts the GPS coordinates with xzPlus.gps2Google, adds a marker with the given icon
        // and vertical anchor, and centres the camera on it; used for the start marker and for
        // each vehicle marker.
        LatLng latlng = xzPlus.gps2Google(new LatLngInfo(info.Latitude,
                info.Longitude));
        Marker marker = map.addMarker(new MarkerOptions().position(latlng)
                .icon(BitmapDescriptorFactory.fromResource(resId))
                .anchor(0.5f, anchor));
        map.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        return marker;
    }

    private void drawHistory() {
        // While paused, queued messages are ignored and playIndex does not advance; a tick that
        // arrives after the last point draws nothing.
        if (!isStop && playIndex < locationInfos.size()) {
            SimpleLocationInfo simpleLocationInfo = locationInfos
                    .get(playIndex);

            Marker marker;
            // The first point gets the start icon; each later point gets a direction marker titled
            // with its speed and time.
            if (playIndex == 0) {
                marker = drawHistoryStartEndMarker(simpleLocationInfo,
                        R.drawable.icon_start, 0.9f);
            } else {
                marker = drawHistoryDirectionMarker(simpleLocationInfo);
                String gtime = simpleLocationInfo.GTime;
                String title = simpleLocationInfo.Speed + "km/h " + gtime;
                marker.setTitle(title);

            }

            playIndex++;
            historyMarkers.add(marker);
            // Each new marker starts hidden because the vehicle marker sits on the same point; it
            // is shown one tick later.
            marker.setVisible(false);
            // The list is never trimmed, so index i keeps matching location i for the reveal
            // below. Only the map marker that falls out of the last historyPointCount is removed.
            if (historyMarkers.size() > historyPointCount) {
                historyMarkers.get(historyMarkers.size() - historyPointCount - 1).remove();
            }

            if (playIndex > 0) {
                // The line is built once from every point drawn so far, read from locationInfos;
                // after that each tick appends the new marker's position.
                if (historyLine == null) {

                    List<LatLngInfo> latlngInfoes = getLineArray();
                    historyLine = drawPolyline(latlngInfoes,
                            myContext.getResources().getColor(android.R.color.black), 5);
                } else {
                    List<LatLng> lineLatLngs = historyLine.getPoints();
                    lineLatLngs.add(marker.getPosition());
                    historyLine.setPoints(lineLatLngs);
                }
                if (playIndex > 1) {
                    // playIndex has already advanced, so playIndex - 2 is the previous point: at
                    // the third point (playIndex 3), marker 1 is shown.
                    historyMarkers.get(playIndex - 2).setVisible(true);
                }
            }

            // Only one vehicle marker exists at a time: the old one is removed before a new one is
            // drawn with the icon for this point's Direction, anchored at its centre.
            if (myVehicleMarker != null) {
                myVehicleMarker.remove();
                myVehicleMarker = null;
            }
            myVehicleMarker = drawHistoryStartEndMarker(simpleLocationInfo,
                    IconTool.getRealTimeDirectionMarker(simpleLocationInfo
                            .Direction), 0.5f);
        }
    }

    /**
     * Collects raw latitude and longitude for indices 0 to playIndex - 1.
     */
    private List<LatLngInfo> getLineArray() {
        List<LatLngInfo> latLngInfos = new ArrayList<LatLngInfo>();
        for (int i = 0; i < playIndex; i++) {
            SimpleLocationInfo info = locationInfos.get(i);
            LatLngInfo latlng = new LatLngInfo(info.Latitude, info.Longitude);
            latLngInfos.add(latlng);
        }
        return latLngInfos;
    }

    /**
     * Collects the position of each marker in historyMarkers, in list order.
     */
    private List<LatLng> getPoints() {
        List<LatLng> latLngs = new ArrayList<LatLng>();
        for (Marker m : historyMarkers) {
            LatLng latlng = m.getPosition();
            latLngs.add(latlng);
        }
        return latLngs;
    }

    public void destoryThread() {
        // The interrupt makes the sleep in DrawHistoryTask throw, which ends its loop; clearing
        // the field lets createThread or play make a fresh thread.
        mDrawHistoryThread.interrupt();
        mDrawHistoryThread = null;
    }

    private void createThread() {
        // An existing thread object, running or finished, is left in place.
        if (mDrawHistoryThread == null) {
            mDrawHistoryThread = new Thread(new DrawHistoryTask());
        }
    }

    public void clearAllOverlayers() {
        // Dropping the line and marker references makes the next tick start a new line and a new
        // marker list; playIndex is left unchanged.
        if (map != null) {
            map.clear();
        }
        historyLine = null;
        historyMarkers = new ArrayList<Marker>();
        myVehicleMarker = null;
    }

    /**
     * Paces playback from a background thread and does no map work itself; each tick reaches
     * drawHistory through handler.
     */
    public class DrawHistoryTask implements Runnable {

        public void run() {
            while (true) {
                try {
                    // interval is reread on each pass, so speed changes apply from the next sleep.
                    // Pausing does not end this loop; it keeps posting messages that drawHistory
                    // ignores. An interrupt (destoryThread) ends it.
                    while (playIndex < locationInfos.size()) {
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                        Thread.sleep(interval);
                    }
                    // Once playIndex reaches the end of the list, the controller is paused and the
                    // thread ends; play() replaces a terminated thread.
                    pause();
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    @Override
    public boolean isValid() {
        return super.isValidMap();
    }
}
