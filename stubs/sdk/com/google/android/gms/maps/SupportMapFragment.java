/*
 * Views share one lasting map, detached in onDestroyView; the SDK's getMap() returns null until
 * the fragment's view is ready.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for Google Maps Android API v2 (com.google.android.gms.maps.SupportMapFragment), written
 * from the project's callers. A support-v4 Fragment whose view, made in onCreateView, draws its
 * GoogleMap. getMap() never returns null: the map exists before the view and outlives it.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;
    private MapCanvasView mView;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public GoogleMap getMap() {
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new MapCanvasView(getActivity(), getMap());
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getMap().detachView(mView);
        mView = null;
    }
}
