package com.baidu.mapapi.map;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu Map SDK's PopupOverlay, written from the project's calls only.
 * Shows one view at a time as a child of the MapView, bottom-centred yOffset pixels above a point.
 */
public class PopupOverlay {

    private final MapView mOwner;
    private View mShown;

    /**
     * The listener argument is ignored in this stub, so a tap on the shown view never reaches
     * onClickedPopup. The SDK's PopupOverlay calls the listener when its popup is clicked.
     */
    public PopupOverlay(MapView mapView, PopupClickListener listener) {
        mOwner = mapView;
    }

    public void showPopup(View view, GeoPoint point, int yOffset) {
        hidePop();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, point, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.mOffsetY = yOffset;
        mOwner.addView(view, params);
        mShown = view;
    }

    public void hidePop() {
        if (mShown != null) {
            mOwner.removeView(mShown);
            mShown = null;
        }
    }
}
