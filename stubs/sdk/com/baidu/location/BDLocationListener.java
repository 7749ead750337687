/*
 * Receives each fix that LocationClient reports.
 */
package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's BDLocationListener, written from the project's calls only.
 */
public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
