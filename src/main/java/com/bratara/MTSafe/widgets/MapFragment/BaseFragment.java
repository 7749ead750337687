/*
 * Base for map-hosting fragments: onCreate inflates the shared container layout and lets the
 * subclass add its map child, onCreateView returns that prebuilt view, and the first onResume
 * calls the subclass's initMap to wire a controller to the CallBackListener.
 */
package com.bratara.MTSafe.widgets.MapFragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratara.MTSafe.R;
import com.bratara.MTSafe.map.Interface.IMapHistoryController;
import com.bratara.MTSafe.map.Interface.IMapHistoryRecapController;
import com.bratara.MTSafe.map.Interface.IMapMonitorController;
import com.bratara.MTSafe.map.Interface.IMapRealTimeContoller;

/**
 * 显示地图父类 目前只有Baidu和Google地图
 */
public abstract class BaseFragment extends Fragment {

	private FragmentActivity mActivity;
	private LayoutInflater mInflater;
	// 地图加载监听
	protected CallBackListener mCallBackListener;
	/**
	 * Makes initMap run on only the first onResume of this instance; it is set even when initMap
	 * returns early.
	 */
	private boolean mIsCreated = false;
	protected View mLayoutView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = getActivity();
		mInflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated once here with no parent; onCreateView returns this same view, and subclasses
		// take their controllers' context from it.
		mLayoutView = mInflater.inflate(R.layout.map_main_container, null);

		createChild(savedInstanceState);

	}

	/**
	 * Receives the map-ready signal and the controller a subclass builds; each initMap call
	 * invokes at most one controller method, or none for an unknown type.
	 */
	public interface CallBackListener {

		public void afterLoadedMap();

		public void afterLoadedMapMonitorController(
				IMapMonitorController controller);

		public void afterLoadedMapRealTimeController(
				IMapRealTimeContoller controller);

		public void afterLoadedMapHistoryController(
				IMapHistoryController controller);

		public void afterLoadedMapHistoryRecapController(
				IMapHistoryRecapController controller);

	}

	@Override
	public void onResume() {

		if (!mIsCreated) {
			initMap();
			mIsCreated = true;
		}
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return mLayoutView;
	}

	public abstract void initMap();

	public abstract void createChild(Bundle bundle);

	public abstract void setAfterLoadListener(CallBackListener callback);

}
