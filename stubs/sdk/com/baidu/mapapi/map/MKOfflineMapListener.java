package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu Map SDK's MKOfflineMapListener, written from the project's calls only.
 * MKOfflineMap calls it with (MKOfflineMap.TYPE_DOWNLOAD_UPDATE, cityID) as a download advances.
 */
public interface MKOfflineMapListener {

    void onGetOfflineMapState(int type, int state);
}
