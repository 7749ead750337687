/*
 * Polling runs on a main-thread Handler; mStarted turns a second start() into a no-op and makes a
 * poll that runs after stop() do nothing.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's LocationClient, written from the project's calls only.
 * After start() it reads the device's last known GPS (else network) position every scan span and
 * reports it, on the main thread, to the registered listeners until stop(). Attempts without a
 * fix (none known, or no location permission) report nothing.
 */
public class LocationClient {

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted = false;

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            poll();
        }
    };

    public LocationClient(Context context) {
        mContext = context;
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void start() {
        if (!mStarted) {
            mStarted = true;
            mHandler.post(mPoll);
        }
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacks(mPoll);
    }

    private void poll() {
        if (!mStarted) {
            return;
        }
        BDLocation fix = lastKnownFix();
        if (fix != null) {
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
                listener.onReceiveLocation(fix);
            }
        }
        if (mStarted && mOption.getScanSpan() > 0) {
            mHandler.postDelayed(mPoll, mOption.getScanSpan());
        }
    }

    private BDLocation lastKnownFix() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location location = lastKnown(manager, LocationManager.GPS_PROVIDER);
        int type = BDLocation.TypeGpsLocation;
        if (location == null) {
            location = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
            type = BDLocation.TypeNetWorkLocation;
        }
        if (location == null) {
            return null;
        }
        return new BDLocation(type, location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                location.getBearing(), location.getSpeed() * 3.6f);
    }

    private static Location lastKnown(LocationManager manager, String provider) {
        try {
            return manager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
