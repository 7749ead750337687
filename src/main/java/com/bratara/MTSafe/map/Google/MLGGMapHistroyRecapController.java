/*
 * Plays back a recorded trip on a Google map as one vehicle marker moving from point to point,
 * with the whole route and its start and end markers drawn up front. goPlayHistory loads the
 * points and the listener, clears the map, starts a Handler loop and draws the fixed overlays.
 * Each tick of that loop calls drawHistory, which moves the marker to the point at playIndex and
 * reports it through historyStep; reaching the end of the list is reported through finishedPlay.
 * Speed is one of five fixed delays chosen by level. doLocation separately centres the map on the
 * device's last known location.
 */
package com.bratara.MTSafe.map.Google;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.bratara.MTSafe.R;
import com.bratara.MTSafe.datastructure.LatLngInfo;
import com.bratara.MTSafe.datastructure.SimpleLocationInfo;
import com.bratara.MTSafe.map.Interface.IMapHistoryRecapController;
import com.bratara.MTSafe.map.Interface.MapListener;

import java.util.ArrayList;
import java.util.List;

public class MLGGMapHistroyRecapController extends MLGGMapController implements
        IMapHistoryRecapController {

    /**
     * Tick delays in ms, from slowest to fastest; level indexes this array and starts at 2, which
     * is 500 ms.
     */
    private long[] speedLevel = {2000, 1000, 500, 250, 100};
    private long interval;
    private int level = 2;
    private List<SimpleLocationInfo> locationInfos = new ArrayList<SimpleLocationInfo>();
    private Marker myVehicleMarker;
    private int playIndex = 0;
    // 轨迹线
    private Polyline historyLine = null;
    // 历史里程状态
    private boolean isStop = false;
    // 回调
    private MapListener finishedCallback;
    // 定位的client
    private LocationClient locationClient;

    /**
     * Starts at the middle speed level and zoom 17; a null info window adapter leaves the map's
     * default info windows in use.
     */
    public MLGGMapHistroyRecapController(GoogleMap gMap, Context context) {
        super(gMap, context);
        interval = speedLevel[level];

        playIndex = 0;
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.zoomTo(17.0f));
            map.setInfoWindowAdapter(null);
        }
    }

    @Override
    public void speedUp() {
        // Moves one level faster, clamped at the last index, so at level 4 the delay stays at 100
        // ms.
        level++;
        if (level > speedLevel.length - 1) {
            level = speedLevel.length - 1;
        }
        interval = speedLevel[level];

    }

    @Override
    public void slowDown() {
        // Moves one level slower, clamped at level 0, which is 2000 ms.
        level--;
        if (level < 0) {
            level = 0;
        }
        interval = speedLevel[level];
    }

    @Override
    public void changeSpeed(int speed) {
        // speed must be 0 to 4. The delay is read straight from the array without updating level,
        // so the next speedUp or slowDown steps from the old level: at level 2, changeSpeed(4)
        // gives 100 ms, and a following speedUp gives 250 ms.
        interval = speedLevel[speed];

    }

    @Override
    public void stop() {
        playIndex = 0;
        pause();
        // The loop ends here; play() at 0 starts a new one.
        handler.removeCallbacks(runnable);
        clearAllOverlayers();
    }

    @Override
    public void pause() {
        isStop = true;
    }

    @Override
    public void play() {
        // At index 0 a new loop is started; anywhere else, clearing the flag is enough, because a
        // paused loop keeps rescheduling itself.
        isStop = false;
        if (playIndex == 0)
            initPlay();
    }

    @Override
    public void goToFirst() {
        // Also removes the route line and the start and end markers; a running loop recreates the
        // vehicle marker on its next tick because the reference was dropped.
        clearAllOverlayers();
        playIndex = 0;
    }

    @Override
    public void goToLast() {
        // The next tick moves the marker straight to the last point, and the tick after that
        // finishes playback.
        playIndex = locationInfos.size() - 1;
    }

    @Override
    public void goPlayHistory(List<SimpleLocationInfo> infos,
                              MapListener callBack) {
        // callBack must not be null: it is called on each step and at the end without a check.
        finishedCallback = callBack;
        locationInfos = infos;
        playIndex = 0;
        // stop() clears the map and any pending step, so it must run before the drawing below,
        // which it would otherwise erase; play() at index 0 then schedules the first tick one
        // interval later.
        stop();
        play();
        // infos must hold at least one point; the full route is drawn in main_color at width 5 as
        // a fixed backdrop.
        drawHistoryStartEndMarker(infos.get(0), R.drawable.trip_recap_start,
                0.9f);
        drawHistoryStartEndMarker(infos.get(infos.size() - 1),
                R.drawable.trip_recap_end, 0.9f);

        drawPolyline(getLineArray(), myContext.getResources().getColor(R.color.main_color), 5);
    }


    private Marker drawHistoryStartEndMarker(SimpleLocationInfo info,
                                             int resId, float anchor) {
        // Converts the GPS coordinates with xzPlus.gps2Google and adds a marker with the given
        // icon and vertical anchor; the camera is not moved.
        LatLng latlng = xzPlus.gps2Google(new LatLngInfo(info.Latitude,
                info.Longitude));
        return map.addMarker(new MarkerOptions().position(latlng)
                .icon(BitmapDescriptorFactory.fromResource(resId))
                .anchor(0.5f, anchor));
    }

    private void drawHistory() {
        // There is no bounds check here; the loop in initPlay only calls this while playIndex is
        // inside the list.
        if (!isStop) {
            SimpleLocationInfo simpleLocationInfo = locationInfos
                    .get(playIndex);

            if (playIndex == 0) {
                // The vehicle marker is created only when the map has been cleared, then placed on
                // the first point without animation.
                if (myVehicleMarker == null) {
                    myVehicleMarker = drawHistoryStartEndMarker(simpleLocationInfo,
                            R.drawable.e_fenced_center, 0.9f);
                }

                myVehicleMarker.setPosition(xzPlus.gps2Google(new LatLngInfo(simpleLocationInfo.Latitude,
                        simpleLocationInfo.Longitude)));
            } else {
                LatLng toPosition = xzPlus.gps2Google(new LatLngInfo(
                        simpleLocationInfo.Latitude, simpleLocationInfo.Longitude));
                // Later points move the existing marker with animateMarker, which is handed the
                // current interval.
                animateMarker(myVehicleMarker, toPosition, false, interval);
            }
            playIndex++;
            // Runs only when not paused, so the listener receives exactly the points that were
            // drawn.
            finishedCallback.historyStep(simpleLocationInfo);
        }
    }

    /**
     * Converts every point in the list, not only those already played, for the full route line.
     */
    private List<LatLngInfo> getLineArray() {
        List<LatLngInfo> latLngInfos = new ArrayList<LatLngInfo>();
        for (int i = 0; i < locationInfos.size(); i++) {
            SimpleLocationInfo info = locationInfos.get(i);
            LatLngInfo latlng = new LatLngInfo(info.Latitude, info.Longitude);
            latLngInfos.add(latlng);
        }
        return latLngInfos;
    }

    // The one playback loop, on the looper of the thread that made the controller.
    private final Handler handler = new Handler();
    /**
     * The current loop's step, kept so that removeCallbacks can cancel it.
     */
    private Runnable runnable;

    private void initPlay() {
        isStop = false;
        // A new loop replaces the previous one, whose pending step is dropped first.
        handler.removeCallbacks(runnable);
        runnable = new Runnable() {
            public void run() {
                // After the last point, playback pauses, reports completion and resets to 0
                // without rescheduling, so play() at 0 starts the loop again. While paused, the
                // loop keeps rescheduling so play() resumes it.
                if (playIndex >= locationInfos.size()) {
                    pause();
                    finishedCallback.finishedPlay();
                    playIndex = 0;
                } else {
                    drawHistory();
                    handler.postDelayed(this, interval);
                }
            }
        };
        // The first step runs one interval after the start, not at once.
        handler.postDelayed(runnable, interval);
    }

    public void clearAllOverlayers() {
        // Dropping the marker reference makes drawHistory create a new vehicle marker at index 0.
        if (map != null) {
            map.clear();
        }
        historyLine = null;
        myVehicleMarker = null;
    }

    @Override
    public boolean isValid() {
        return super.isValidMap();
    }

    @Override
    public void doLocation(final CallbackListener callbackListener) {
        // Each call makes a new client and replaces the field; the client disconnects after its
        // first connect, failure or disconnect callback.
        locationClient = new LocationClient(myContext,
                new GooglePlayServicesClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(Bundle bundle) {
                        if (locationClient != null) {
                            Location location = locationClient
                                    .getLastLocation();
                            // With no last known location the callback is never called, but the
                            // client is still disconnected.
                            if (location != null) {
                                SimpleLocationInfo realtime = new SimpleLocationInfo();
                                // Only latitude and longitude are filled in; the map pans there
                                // before the callback runs.
                                realtime.Longitude = location.getLongitude();
                                realtime.Latitude = location.getLatitude();
                                panTo(new LatLngInfo(realtime.Latitude, realtime.Longitude));
                                callbackListener.doLocation(realtime);
                            }
                            // 断开连接
                            locationClient.disconnect();

                        }
                    }

                    @Override
                    public void onDisconnected() {
                        if (locationClient != null) {
                            // 断开连接
                            locationClient.disconnect();
                        }

                    }
                }, new GooglePlayServicesClient.OnConnectionFailedListener() {

                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        if (locationClient != null) {
                            // 断开连接
                            locationClient.disconnect();
                        }

                    }
                });
        locationClient.connect();

    }

}
