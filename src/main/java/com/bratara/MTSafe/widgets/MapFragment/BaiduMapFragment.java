/*
 * Hosts a Baidu map as a child fragment and, on the first resume, builds the controller chosen by
 * the constructor's type and hands it to the CallBackListener. BaseFragment sets the order:
 * onCreate calls createChild to add the SupportMapFragment, and the first onResume calls initMap,
 * which reads that child's MapView. setAfterLoadListener must run before that first resume for a
 * controller to be delivered.
 */
package com.bratara.MTSafe.widgets.MapFragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.SupportMapFragment;
import com.bratara.MTSafe.R;
import com.bratara.MTSafe.SafeApplication;
import com.bratara.MTSafe.map.Baidu.MLGBMapDrawGeoController;
import com.bratara.MTSafe.map.Baidu.MLGBMapHistroyController;
import com.bratara.MTSafe.map.Baidu.MLGBMapHistroyRecapController;
import com.bratara.MTSafe.map.Baidu.MLGBMapMonitorController;
import com.bratara.MTSafe.map.Baidu.MLGBMapRealTimeContoller;
import com.bratara.MTSafe.map.MeiMapType;

public class BaiduMapFragment extends BaseFragment {

	private SupportMapFragment mMap;

	/**
	 * The type is not saved in fragment arguments, so an instance re-created by the framework
	 * through the no-argument constructor falls back to this monitor default.
	 */
	private int mControllerType = MeiMapType.TYPE_CONTROLLER_MONITOR;

	public BaiduMapFragment() {
	}

	@SuppressLint("ValidFragment")
	public BaiduMapFragment(int controllerType) {
		this.mControllerType = controllerType;
	}

	@Override
	public void initMap() {

		// If there is no MapView, nothing is delivered or registered, and BaseFragment will not
		// call initMap again because it marks itself created either way.
		MapView mapView = mMap.getMapView();
		if (mapView == null)
			return;

		if (mCallBackListener != null) {
			if (mControllerType == MeiMapType.TYPE_CONTROLLER_MONITOR) {
				mCallBackListener
						.afterLoadedMapMonitorController(new MLGBMapMonitorController(
								mapView, mLayoutView.getContext()));
			} else if (mControllerType == MeiMapType.TYPE_CONTROLLER_HISTORY) {
				mCallBackListener
						.afterLoadedMapHistoryController(new MLGBMapHistroyController(
								mapView, mLayoutView.getContext()));
			} else if (mControllerType == MeiMapType.TYPE_CONTROLLER_HISTORYRECAP) {
				mCallBackListener
						.afterLoadedMapHistoryRecapController(new MLGBMapHistroyRecapController(
								mapView, mLayoutView.getContext()));
			} else if (mControllerType == MeiMapType.TYPE_CONTROLLER_REALTIME) {
				mCallBackListener
						.afterLoadedMapRealTimeController(new MLGBMapRealTimeContoller(
								mapView, mLayoutView.getContext()));
			} else if (mControllerType == MeiMapType.TYPE_CONTROLLER_DRAWGEO) {
				// The draw-geo controller is delivered through the monitor callback, so it has to
				// be usable as an IMapMonitorController.
				mCallBackListener
						.afterLoadedMapMonitorController(new MLGBMapDrawGeoController(
								mapView, mLayoutView.getContext()));
			}
		}

		// Registered with the application's shared map manager; of all the events, only load
		// completion is acted on.
		mapView.regMapViewListener(SafeApplication.getInstance().mBMapManager,
				new MKMapViewListener() {

					@Override
					public void onClickMapPoi(MapPoi mapPoi) {

					}

					@Override
					public void onGetCurrentMap(Bitmap bitmap) {

					}

					@Override
					public void onMapAnimationFinish() {

					}

					@Override
					public void onMapLoadFinish() {
						// The field is read when loading finishes, not when the listener is
						// registered, so a callback set after initMap still gets afterLoadedMap.
						if (mCallBackListener != null)
							mCallBackListener.afterLoadedMap();
					}

					@Override
					public void onMapMoveFinish() {

					}

				});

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
