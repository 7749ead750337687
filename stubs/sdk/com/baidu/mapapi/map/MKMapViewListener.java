package com.baidu.mapapi.map;

import android.graphics.Bitmap;

/**
 * Stand-in for the Baidu Map SDK's MKMapViewListener, written from the project's calls only.
 * Of these, the stand-in MapView fires only onMapLoadFinish.
 */
public interface MKMapViewListener {

    void onClickMapPoi(MapPoi mapPoi);

    void onGetCurrentMap(Bitmap bitmap);

    void onMapAnimationFinish();

    void onMapLoadFinish();

    void onMapMoveFinish();
}
