package com.google.android.gms.common;

/**
 * Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult), written from
 * the project's callers, which only name it as a parameter type. The stand-in LocationClient always
 * connects, so none is ever made.
 */
public final class ConnectionResult {

    private ConnectionResult() {
    }
}
