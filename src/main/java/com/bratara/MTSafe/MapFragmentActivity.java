/*
 * Base for screens that host one map fragment in R.id.content_map. The fragment type comes from
 * Utility.getMapType, and the controllers the fragment reports once loaded are collected here.
 * initFragment swaps in a new fragment, and its load callback fills the four controller fields and
 * notifies an optional MapListener. A receiver registered in onResume marks a pending map change
 * or passes a language change to the subclass. A marked change is applied on the next onStart by
 * rebuilding the fragment with the last type and calling doAfterChangeMap.
 */
package com.bratara.MTSafe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.map.Interface.IMapHistoryController;
import com.bratara.MTSafe.map.Interface.IMapHistoryRecapController;
import com.bratara.MTSafe.map.Interface.IMapMonitorController;
import com.bratara.MTSafe.map.Interface.IMapRealTimeContoller;
import com.bratara.MTSafe.map.MeiMapType;
import com.bratara.MTSafe.widgets.MapFragment.BaiduMapFragment;
import com.bratara.MTSafe.widgets.MapFragment.BaseFragment;
import com.bratara.MTSafe.widgets.MapFragment.GoogleMapFragment;

public abstract class MapFragmentActivity extends FragmentActivity {

	private BaseFragment mMapFragment;

	/**
	 * Null until the current fragment reports them through the load callback, so getter callers
	 * must allow for null.
	 */
	private IMapMonitorController mMapMonitorController;
	private IMapHistoryController mMapHistoryController;
	private IMapRealTimeContoller mMapRealTimeController;
	private IMapHistoryRecapController mMapHistoryRecapController;

	/**
	 * Keeps the last type passed to initFragment so a map change rebuilds the fragment with the
	 * same controller type.
	 */
	private int mType = MeiMapType.TYPE_CONTROLLER_MONITOR;

	/**
	 * Set by the CHANGEMAP broadcast and cleared in onStart after the rebuild; protected so
	 * subclasses can also request one.
	 */
	protected boolean mChangeMap = false;

	public IMapHistoryController getMapHistoryController() {
		return mMapHistoryController;
	}

	public IMapMonitorController getMapMonitorController() {
		return mMapMonitorController;
	}

	public IMapRealTimeContoller getMapRealTimeController() {
		return mMapRealTimeController;
	}

	public IMapHistoryRecapController getMapHistoryRecapController() {
		return mMapHistoryRecapController;
	}

	public abstract void doAfterChangeMap();

	public abstract void doAfterChangeLanguage();

	public void setMapListener(MapListener mapListener) {
		this.mMapListener = mapListener;
	}

	public interface MapListener {
		public void onAfterLoadedMap();
	}

	private MapListener mMapListener;

	/**
	 * The old fragment is removed and the new one added in one transaction, so the container keeps
	 * a single map. commitAllowingStateLoss avoids an exception when this runs after the activity
	 * state has been saved.
	 */
	public void initFragment(int type) {
		mType = type;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		if (mMapFragment != null) {
			fragmentTransaction.remove(mMapFragment);
		}
		if (Utility.getMapType(this) == MeiMapType.TYPE_BAIDU) {
			// 在使用SDK各组间之前初始化context信息，传入ApplicationContext
			SafeApplication.getInstance().initEngineManager(getApplication());
			mMapFragment = new BaiduMapFragment(type);
		} else {
			mMapFragment = new GoogleMapFragment(type);
		}

		fragmentTransaction.add(R.id.content_map, mMapFragment);
		fragmentTransaction.commitAllowingStateLoss();
		// Attached right after the commit; the commit runs asynchronously, so the fragment is not
		// yet attached when the listener is set.
		mMapFragment.setAfterLoadListener(new BaseFragment.CallBackListener() {

			@Override
			public void afterLoadedMapRealTimeController(
					IMapRealTimeContoller mapRealTimeContoller) {
				mMapRealTimeController = mapRealTimeContoller;

			}

			@Override
			public void afterLoadedMapMonitorController(
					IMapMonitorController mapMonitorController) {
				mMapMonitorController = mapMonitorController;
			}

			@Override
			public void afterLoadedMapHistoryRecapController(
					IMapHistoryRecapController mapHistoryRecapController) {
				mMapHistoryRecapController = mapHistoryRecapController;
			}

			@Override
			public void afterLoadedMapHistoryController(
					IMapHistoryController mapHistoryController) {
				mMapHistoryController = mapHistoryController;
			}

			@Override
			public void afterLoadedMap() {
				if (mMapListener != null) {
					mMapListener.onAfterLoadedMap();
				}

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// On change map
		if (mChangeMap) {
			initFragment(mType);
			doAfterChangeMap();
			mChangeMap = false;
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void registerReceiver() {
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.bratara.MTSafe.action.CHANGEMAP");
		mIntentFilter.addAction("com.bratara.MTSafe.action.CHANGELANGUAGE");
		registerReceiver(receiver, mIntentFilter);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.bratara.MTSafe.action.CHANGEMAP")) {
				mChangeMap = true;
			} else if (intent.getAction().equals(
					"com.bratara.MTSafe.action.CHANGELANGUAGE")) {
				doAfterChangeLanguage();
			}
		}
	};

}
