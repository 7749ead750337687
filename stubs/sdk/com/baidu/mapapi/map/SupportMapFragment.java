package com.baidu.mapapi.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the Baidu Map SDK's SupportMapFragment, written from the project's calls only.
 * A support-library Fragment whose view is a MapView, created in onCreateView and kept (with its
 * overlays) for the fragment's life.
 */
public class SupportMapFragment extends Fragment {

    private MapView mMapView;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mMapView == null) {
            mMapView = new MapView(getActivity());
        } else if (mMapView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mMapView.getParent()).removeView(mMapView);
        }
        return mMapView;
    }

    /**
     * Created on first use if the view was not created yet, so it is not null while the fragment
     * is attached.
     */
    public MapView getMapView() {
        if (mMapView == null && getActivity() != null) {
            mMapView = new MapView(getActivity());
        }
        return mMapView;
    }
}
