/*
 * Replays a recorded track on a Baidu map. goPlayHistory stores the points, draws the whole route
 * as a polyline with start and end icons, fits the view, and starts a Handler loop. Each tick of
 * that loop calls drawHistory, which places a moving icon at the first point and then animates it
 * point by point, reports each point to the MapListener and advances mPlayIndex; once the index
 * passes the last point the loop reports the end and stops. pause, play, stop, goToFirst and
 * goToLast only change mIsStop, mPlayIndex and the overlays, which the loop reads on its next
 * tick. doLocation separately takes one location fix and centres the map on it.
 */
package com.bratara.MTSafe.map.Baidu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.bratara.MTSafe.R;
import com.bratara.MTSafe.datastructure.LatLngInfo;
import com.bratara.MTSafe.datastructure.SimpleLocationInfo;
import com.bratara.MTSafe.map.Baidu.DataStructure.Marker;
import com.bratara.MTSafe.map.Baidu.DataStructure.MarkerItem;
import com.bratara.MTSafe.map.Baidu.DataStructure.PolyLine;
import com.bratara.MTSafe.map.Interface.IMapHistoryRecapController;
import com.bratara.MTSafe.map.Interface.MapListener;
import com.bratara.MTSafe.map.MeiMapType;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用百度地图显示历史轨迹
 * 
 */
public class MLGBMapHistroyRecapController extends MLGBMapController implements IMapHistoryRecapController {

	/**
	 * Route line, shared marker overlay and moving icon; clearAllOverlayers sets all three to
	 * null, and drawHistory rebuilds them when a replay restarts at index 0.
	 */
	private PolyLine mPolyLine;
	private Marker mMarker;
	/**
	 * Receives historyStep for every drawn point and finishedPlay at the end; goPlayHistory sets
	 * it, so it must run before the loop ticks.
	 */
	private MapListener mFinishedCallback;
	private MarkerItem mVehicleMarker;

	/**
	 * 播放速度，单位毫秒
	 */
	private long[] mSpeedLevel = { 2000, 1000, 500, 250, 100 };
	/**
	 * Index into mSpeedLevel, kept in 0..4 by speedUp and slowDown; starting at 2 gives a 500 ms
	 * tick.
	 */
	private int mLevel = 2;
	private long mInterval = mSpeedLevel[mLevel];

	private int mPointCount = 0;
	private List<SimpleLocationInfo> mLocationInfos = new ArrayList<SimpleLocationInfo>();
	/**
	 * Next point to draw; 0 also marks the start of a replay, which makes play() start a new loop
	 * and drawHistory place the moving icon.
	 */
	private int mPlayIndex = 0;
	/**
	 * Read by drawHistory on every tick; while true the loop keeps reposting itself but draws
	 * nothing.
	 */
	private boolean mIsStop = false;

	public MLGBMapHistroyRecapController(MapView mapView, Context context) {
		super(mapView, context);
		mapZoomTo(17);
	}

	public MLGBMapHistroyRecapController(MapView mapView, Context context, int pointCount) {
		super(mapView, context);
		mapZoomTo(17);

		this.mPlayIndex = 0;
		this.mPointCount = pointCount;
	}

	private void initOverlays() {
		mPlayIndex = 0;
		mPolyLine = drawPolyline(new ArrayList<LatLngInfo>() {
			{
				add(new LatLngInfo());
				add(new LatLngInfo());
			}
		}, mContext.getResources().getColor(R.color.main_color), 5);

		mMarker = new Marker(mMapView.getResources().getDrawable(R.drawable.center_point), mMapView, MeiMapType.TYPE_CONTROLLER_HISTORYRECAP);
		mMarker.show();
	}

	public Marker getMarker() {
		return this.mMarker;
	}

	/**
	 * A higher level means a shorter tick: from level 2 one call gives 250 ms, and at level 4 the
	 * tick stays at 100 ms.
	 */
	public void speedUp() {
		mLevel++;
		if (mLevel > mSpeedLevel.length - 1)
			mLevel = mSpeedLevel.length - 1;
		mInterval = mSpeedLevel[mLevel];
	}

	/**
	 * Clamped at level 0, the slowest tick of 2000 ms.
	 */
	public void slowDown() {
		mLevel--;
		if (mLevel < 0)
			mLevel = 0;

		mInterval = mSpeedLevel[mLevel];
	}

	/**
	 * Sets only the interval, not mLevel, and speedLevel must be 0..4 or the array index throws; a
	 * later speedUp or slowDown steps from the old mLevel.
	 */
	public void changeSpeed(int speedLevel) {
		mInterval = mSpeedLevel[speedLevel];
	}

	/**
	 * Resetting to 0 and clearing the overlays lets the next play() start a fresh loop that
	 * redraws the track from the first point.
	 */
	public void stop() {
		mPlayIndex = 0;
		pause();
		clearAllOverlayers();
	}

	@Override
	public void pause() {
		mIsStop = true;
	}

	@Override
	public void play() {
		mIsStop = false;
		// A new loop starts only at index 0; resuming mid-track relies on the loop that kept
		// ticking while paused.
		if (mPlayIndex == 0)
			initPlay();
	}

	@Override
	public void goToFirst() {
		// With the icon and track cleared, the next tick at index 0 rebuilds them and draws the
		// first point again.
		clearAllOverlayers();
		mPlayIndex = 0;
	}

	@Override
	public void goToLast() {
		// The next tick draws the last point and the tick after it ends the replay; on an empty
		// list the index becomes -1 and that tick's get throws.
		mPlayIndex = mLocationInfos.size() - 1;
	}

	@Override
	public void goPlayHistory(List<SimpleLocationInfo> locations, MapListener callBackListener) {
		// locations must be non-empty, because get(0) below and the loop's first tick both read
		// it; the list is kept by reference, not copied.
		this.mFinishedCallback = callBackListener;
		this.mLocationInfos = locations;

		mPlayIndex = 0;
		// The polyline starts with two placeholder points, and setPoints below replaces them with
		// the converted track.
		initOverlays();
		play();

		mPolyLine.setPoints(getLineArray());
		// The start and end icons are not kept; they are created with mMarker as their parent.
		drawHistoryStartEndMarker(locations.get(0), R.drawable.trip_recap_start, 0.9f);
		drawHistoryStartEndMarker(locations.get(locations.size() - 1), R.drawable.trip_recap_end, 0.9f);

		// Two or more points fit the view to all of them, while a single point is centred at zoom
		// 17.
		if (locations.size() > 1) {
			boundCenter(getBound());
		} else if (locations.size() == 1) {
			SimpleLocationInfo locationInfo = this.mLocationInfos.get(0);
			LatLngInfo latLng = new LatLngInfo(locationInfo.Latitude, locationInfo.Longitude);
			panToAndZoom(latLng, 17);
		}

	}

	/**
	 * Converts the GPS coordinate with gps2Baidu and anchors the image at its horizontal centre
	 * and 0.9 of its height, near the bottom edge; mMarker must already be set, since it becomes
	 * the item's parent.
	 */
	private MarkerItem drawHistoryStartEndMarker(SimpleLocationInfo info, int imgResource, float anchorY) {
		LatLngInfo latLngInfo = new LatLngInfo(info.Latitude, info.Longitude);

		Drawable drawable = mContext.getResources().getDrawable(imgResource);
		GeoPoint locationPoint = mXzplus.gps2Baidu(latLngInfo);

		MarkerItem marker = new MarkerItem(drawable, locationPoint, mMarker);
		marker.setAnchor(0.5f, anchorY);

		return marker;
	}

	private void drawHistory() {
		if (!mIsStop) {
			SimpleLocationInfo simpleLocationInfo = mLocationInfos.get(mPlayIndex);

			LatLngInfo latLngInfo = new LatLngInfo(simpleLocationInfo.Latitude, simpleLocationInfo.Longitude);
			// At index 0 the moving icon is placed, not animated, and it is created only if
			// absent, so a restart with an existing icon leaves it where it was.
			if (mPlayIndex == 0) {
				if (mVehicleMarker == null) {
					// stop() and goToFirst() clear the overlays; the replay draws the track again.
					if (mMarker == null) {
						initOverlays();
						mPolyLine.setPoints(getLineArray());
					}
					mVehicleMarker = drawHistoryStartEndMarker(simpleLocationInfo, R.drawable.boy, 0.9f);
				}
			} else {
				// Each later point slides the icon over mInterval, the same time as one tick, so
				// at 500 ms a 10-point track plays in about 5 seconds.
				animateMarker(mVehicleMarker, mXzplus.gps2Baidu(latLngInfo), mInterval);
			}
			mMapView.refresh();

			mFinishedCallback.historyStep(simpleLocationInfo);
			// The index advances after the callback, so the runnable sees the end one tick after
			// the last point is drawn.
			mPlayIndex++;
		}
	}

	/**
	 * 取得连线的数组
	 */
	private List<GeoPoint> getLineArray() {
		// Points are converted to Baidu coordinates for drawing, whereas getBound keeps the raw
		// GPS values for boundCenter.
		List<GeoPoint> pointList = new ArrayList<GeoPoint>();

		for (int index = 0; index < mLocationInfos.size(); index++) {
			SimpleLocationInfo locationInfo = mLocationInfos.get(index);
			LatLngInfo latLng = new LatLngInfo(locationInfo.Latitude, locationInfo.Longitude);
			pointList.add(mXzplus.gps2Baidu(latLng));
		}

		return pointList;
	}

	private List<LatLngInfo> getBound() {
		List<LatLngInfo> pointList = new ArrayList<LatLngInfo>();

		for (int index = 0; index < mLocationInfos.size(); index++) {
			SimpleLocationInfo locationInfo = mLocationInfos.get(index);
			LatLngInfo latLng = new LatLngInfo(locationInfo.Latitude, locationInfo.Longitude);
			pointList.add(latLng);
		}
		return pointList;
	}

	/**
	 * 清除所有的Overlays
	 */
	public void clearAllOverlayers() {
		// Hides and drops the marker overlay and the line; the moving icon, created with mMarker
		// as its parent, only has its reference cleared.
		if (mMarker != null) {
			mMarker.hide();
			mMarker = null;
		}
		if (mPolyLine != null) {
			mPolyLine.hide();
			mPolyLine = null;
		}
		if (mVehicleMarker != null) {
			mVehicleMarker = null;
		}
	}

	private final Handler mHandler = new Handler();
	private Runnable mRunnable;

	/**
	 * 初始化播放
	 */
	private void initPlay() {
		// The Handler uses the Looper of the thread that made the controller. A new loop replaces
		// the previous one, whose pending tick is dropped first. The runnable reposts itself and
		// reads mInterval each time, so a speed change applies from the next tick.
		mHandler.removeCallbacks(mRunnable);
		mRunnable = new Runnable() {
			public void run() {

				// At the end the loop pauses, reports and resets the index without reposting, so
				// it stays idle until play() at index 0 starts it again; exceptions from the
				// callback are swallowed.
				if (mPlayIndex >= mLocationInfos.size()) {
					try {
						pause();
						mFinishedCallback.finishedPlay();
						mPlayIndex = 0;
					} catch (Exception e) {

					}
				} else {
					drawHistory();
					mHandler.postDelayed(this, mInterval);
				}
			}
		};
		mHandler.postDelayed(mRunnable, mInterval);
	}

	/**
	 * Asks for high-accuracy fixes in GCJ-02 coordinates every 1000 ms, with address text.
	 */
	private LocationClientOption getLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("gcj02");
		int span = 1000;
		option.setScanSpan(span);
		option.setIsNeedAddress(true);
		return option;
	}

	@Override
	public void doLocation(final IMapHistoryRecapController.CallbackListener callbackListener) {
		// Baidu
		final LocationClient locationClient = new LocationClient(mContext.getApplicationContext());
		locationClient.setLocOption(getLocationOption());

		locationClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation bdLocation) {
				SimpleLocationInfo simpleLocationInfo = new SimpleLocationInfo();

				simpleLocationInfo.Latitude = bdLocation.getLatitude();
				simpleLocationInfo.Longitude = bdLocation.getLongitude();
				simpleLocationInfo.Raduis = bdLocation.getRadius();

				// GPS fixes add heading, speed and address, and network fixes add only the
				// address; other fix types return without stopping the client, so it keeps
				// requesting every 1000 ms until an accepted fix arrives.
				if (bdLocation.getLocType() == BDLocation.TypeGpsLocation) {
					simpleLocationInfo.Direction = (int) bdLocation.getDirection();
					simpleLocationInfo.Speed = bdLocation.getSpeed();
					simpleLocationInfo.Address = bdLocation.getAddrStr();

				} else if (bdLocation.getLocType() == BDLocation.TypeNetWorkLocation) {
					simpleLocationInfo.Address = bdLocation.getAddrStr();
				} else {
					return;
				}

				// Coordinates are scaled to integer microdegrees for GeoPoint without gps2Baidu,
				// e.g. 31.2304 becomes 31230400.
				mMapController.animateTo(new GeoPoint((int) (bdLocation.getLatitude() * 1e6), (int) (bdLocation.getLongitude() * 1e6)));
				callbackListener.doLocation(simpleLocationInfo);

				// Stopping after the first accepted fix makes this a one-shot request.
				locationClient.stop();
			}
		});
		locationClient.start();
	}

	@Override
	public boolean isValid() {
		return true;
	}
}
