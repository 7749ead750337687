/*
 * Hosts a Google Maps SupportMapFragment as a child and, on the first resume, builds the
 * controller chosen at construction and passes it to the CallBackListener. BaseFragment calls
 * createChild from onCreate and initMap from the first onResume; when the child yields a
 * GoogleMap, a load callback reports afterLoadedMap, otherwise the child fragment is removed
 * again.
 */
package com.bratara.MTSafe.widgets.MapFragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.bratara.MTSafe.R;
import com.bratara.MTSafe.map.Google.MLGGMapHistroyController;
import com.bratara.MTSafe.map.Google.MLGGMapHistroyRecapController;
import com.bratara.MTSafe.map.Google.MLGGMapMonitorController;
import com.bratara.MTSafe.map.Google.MLGGMapRealTimeContoller;
import com.bratara.MTSafe.map.MeiMapType;

public class GoogleMapFragment extends BaseFragment {

	private SupportMapFragment mMap;

	/**
	 * Not saved in arguments, so an instance re-created through the no-argument constructor uses
	 * this monitor default.
	 */
	private int mControllerType = MeiMapType.TYPE_CONTROLLER_MONITOR;

	public GoogleMapFragment() {
	}

	@SuppressLint("ValidFragment")
	public GoogleMapFragment(int controllerType) {
		this.mControllerType = controllerType;
	}

	@Override
	public void initMap() {

		GoogleMap aMap = mMap.getMap();

		// Controllers are built before the null check below, so they receive whatever getMap
		// returned, including null.
		if (mCallBackListener != null) {
			if (mControllerType == MeiMapType.TYPE_CONTROLLER_MONITOR) {
				mCallBackListener
						.afterLoadedMapMonitorController(new MLGGMapMonitorController(
								aMap, mLayoutView.getContext()));
			} else if (mControllerType == MeiMapType.TYPE_CONTROLLER_HISTORY) {
				mCallBackListener
						.afterLoadedMapHistoryController(new MLGGMapHistroyController(
								aMap, mLayoutView.getContext()));
			} else if (mControllerType == MeiMapType.TYPE_CONTROLLER_HISTORYRECAP) {
				mCallBackListener
						.afterLoadedMapHistoryRecapController(new MLGGMapHistroyRecapController(
								aMap, mLayoutView.getContext()));
			} else if (mControllerType == MeiMapType.TYPE_CONTROLLER_REALTIME) {
				mCallBackListener
						.afterLoadedMapRealTimeController(new MLGGMapRealTimeContoller(
								aMap, mLayoutView.getContext()));
			}
			else if (mControllerType == MeiMapType.TYPE_CONTROLLER_DRAWGEO) {
				mCallBackListener
						.afterLoadedMapMonitorController(new MLGGMapMonitorController(
								aMap, mLayoutView.getContext()));
			}
		}

		if (aMap != null) {
			aMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

				@Override
				public void onMapLoaded() {
					// Reads the field at load time, so a listener set after initMap still receives
					// this.
					if (mCallBackListener != null)
						mCallBackListener.afterLoadedMap();
				}

			});
		}
		else {
		
			// Without a map, the child added by createChild is removed and no load callback is
			// registered.
			FragmentTransaction fragmentTransaction = getActivity()
					.getSupportFragmentManager().beginTransaction();
			fragmentTransaction.remove(mMap);
			fragmentTransaction.commit();
		}

	}

	@Override
	public void createChild(Bundle bundle) {

		mMap = SupportMapFragment.newInstance();
		FragmentTransaction fragmentTransaction = getActivity()
				.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.map_container, mMap);
		fragmentTransaction.commit();

	}

	@Override
	public void setAfterLoadListener(CallBackListener callback) {
		this.mCallBackListener = callback;
	}

}
