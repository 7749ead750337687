package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesClient),
 * written from the project's callers, which use only its two nested listener interfaces.
 */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
