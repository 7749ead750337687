/*
 * BMapManager.init here drops its listener, so these callbacks never fire.
 */
package com.baidu.mapapi;

/**
 * Stand-in for the Baidu Map SDK's MKGeneralListener, written from the project's calls only.
 */
public interface MKGeneralListener {

    void onGetNetworkState(int iError);

    void onGetPermissionState(int iError);
}
