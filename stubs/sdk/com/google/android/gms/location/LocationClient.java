package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Stand-in for Google Play services (com.google.android.gms.location.LocationClient), written from
 * the project's callers. connect() always succeeds: onConnected is posted to the main looper.
 * getLastLocation() is the newest last-known fix of the device's LocationManager providers, or
 * null. disconnect() does not call onDisconnected (that is for connections lost unexpectedly).
 */
public class LocationClient {

    private final Context mContext;
    private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected;

    private final Runnable mConnect = new Runnable() {
        @Override
        public void run() {
            mConnected = true;
            mCallbacks.onConnected(null);
        }
    };

    public LocationClient(Context context,
                          GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        mContext = context;
        // The failure listener is neither stored nor called, since connecting never fails here;
        // Play services calls it when a connection attempt fails.
        mCallbacks = callbacks;
    }

    public void connect() {
        mHandler.removeCallbacks(mConnect);
        mHandler.post(mConnect);
    }

    public void disconnect() {
        mHandler.removeCallbacks(mConnect);
        mConnected = false;
    }

    public Location getLastLocation() {
        // Before onConnected has run, or after disconnect, this gives null; Play services'
        // LocationClient throws IllegalStateException when called while not connected.
        if (!mConnected) {
            return null;
        }
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                // No location permission: this provider gives nothing.
                continue;
            }
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
