/*
 * Lets the user browse the Baidu offline map city catalogue and download, pause, update and delete
 * city map packages while watching their progress. onCreate builds a two-page ViewPager with the
 * catalogue (hot and all cities, drawn by LocalMapAdapter) on one page and the downloaded list
 * (LocalMapAdapter2) on the other, plus a search box that starts a download. Both adapters read
 * the shared loadedCitys field, which updateView() reloads from MKOfflineMap after each start or
 * remove. Progress arrives through onGetOfflineMapState, which patches one entry of loadedCitys
 * and redraws only that row through loadingCityIndex.
 */
package com.bratara.MTSafe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MKOLSearchRecord;
import com.baidu.mapapi.map.MKOLUpdateElement;
import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.bratara.MTSafe.common.MessageTools;
import com.bratara.MTSafe.widgets.ScaleTextView;

import java.util.ArrayList;
import java.util.List;

public class BaiduOfflineActivity extends CommonActivity implements
		MKOfflineMapListener {
	private ListView loadedCity;// 已下载列表
	private ArrayList<View> views;
	private View View_allcitys;
	private View View_loadedcity;
	/**
	 * Shared by both adapters and the drawer buttons. updateView() and delete-all replace it as a
	 * whole, and progress callbacks patch single entries in place. It is kept non-null after
	 * onCreate.
	 */
	private List<MKOLUpdateElement> loadedCitys;
	/**
	 * Page titles in the same order as views. The click handlers compare titles.get(0) against the
	 * catalogue title to find which page index holds the downloaded list.
	 */
	private ArrayList<String> titles;
	private ViewPager mPager;
	private BMapManager mapManager = null;// 百度msdk
	private MapView mapView = null;// 百度地图控件
	private MapController mapControl;
	private MKOfflineMap offlineMap;// 百度离线地图
	private LocalMapAdapter2 loadedCityAdapter;
	/**
	 * Set by updateView(MKOLUpdateElement) and used by LocalMapAdapter2.updateItem, which resets
	 * it to -1. A value of -1 means no row is waiting for a redraw.
	 */
	private int loadingCityIndex = -1;// 正在更新的城市在列表中的位置
	private int mLastClicked = -100;
	/**
	 * 抽屉
	 */
	private SlidingDrawer slidingDrawer;
	private ImageView arrawImageView;

	/**
	 * Back finishes the activity and still passes the key on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The engine is set up before any MapView or MKOfflineMap is created below.
		SafeApplication.getInstance().initEngineManager(this);
		setContentView(R.layout.activity_baiduofflinemap);
		getMainContentView().hideRightButton();

		// The MapView is never put into the layout; it only supplies the controller that
		// MKOfflineMap.init needs.
		mapView = new MapView(this);
		mapView.setBuiltInZoomControls(true);
		// 获得地图的控制器
		mapControl = mapView.getController();
		offlineMap = new MKOfflineMap();
		offlineMap.init(mapControl, this);
		// May be null when no city has been downloaded; that case is handled further down.
		loadedCitys = offlineMap.getAllUpdateInfo();

		mPager = (ViewPager) findViewById(R.id.vPager);
		LayoutInflater mLi = LayoutInflater.from(this);
		View_allcitys = mLi.inflate(R.layout.allcitylist, null);
		View_loadedcity = mLi.inflate(R.layout.loadedcitys, null);

		// When downloads exist, the downloaded list is page 0 and the catalogue is page 1;
		// otherwise the order is swapped, and titles must mirror views.
		if (loadedCitys != null && loadedCitys.size() > 0) {
			views = new ArrayList<View>();
			views.add(View_loadedcity);
			views.add(View_allcitys);

			titles = new ArrayList<String>();
			titles.add(getResources().getString(
					R.string.baiduMap_offlinemaptitle));
			titles.add(getResources().getString(R.string.baidumap_citylist));

		} else {
			views = new ArrayList<View>();
			views.add(View_allcitys);
			views.add(View_loadedcity);

			titles = new ArrayList<String>();
			titles.add(getResources().getString(R.string.baidumap_citylist));
			titles.add(getResources().getString(
					R.string.baiduMap_offlinemaptitle));

		}

		PagerAdapter mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			// destroyItem and instantiateItem remove and add the same cached View objects, so each
			// page keeps its state. isViewFromObject works because instantiateItem returns the
			// view itself.
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public CharSequence getPageTitle(int position) {

				return titles.get(position);
			}

			@Override
			public Object instantiateItem(View container, int position) {

				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}

		};
		mPager.setAdapter(mPagerAdapter);
		// Opens page 1, which is the catalogue when downloads exist and the downloaded list
		// otherwise.
		mPager.setCurrentItem(1);

		/**
		 * 热门搜索
		 */
		ListView hotCityList = (ListView) View_allcitys
				.findViewById(R.id.LV_baidumap_hotcity);
		List<MKOLSearchRecord> hotCities = offlineMap.getHotCityList();
		ListAdapter hAdapter = new LocalMapAdapter(hotCities);
		hotCityList.setAdapter(hAdapter);
		/**
		 * 某一城市中的所有离线市
		 */
		ListView allCityList = (ListView) View_allcitys
				.findViewById(R.id.LV_baidumap_allcity);
		ArrayList<MKOLSearchRecord> allCities = offlineMap.getOfflineCityList();
		ListAdapter aAdapter = new LocalMapAdapter(allCities);
		allCityList.setAdapter(aAdapter);
		final EditText ET_search = (EditText) findViewById(R.id.offlinemap_seachcity);
		final ScaleTextView But_loadMap = (ScaleTextView) findViewById(R.id.But_loadcity);

		But_loadMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A download starts only when the search returns exactly one city. Zero results,
				// several results or null all show the no-match toast; for example, a name
				// matching two records is refused.
				List<MKOLSearchRecord> records = offlineMap.searchCity(ET_search
						.getText().toString());
				if (records != null && records.size() == 1) {
					offlineMap.start(records.get(0).cityID);
					updateView();
					MessageTools.showToastTextShort(R.string.loading,
							BaiduOfflineActivity.this);
					// If the catalogue is page 0, the downloaded list is page 1, and the other way
					// round; the pager jumps there to show the new download.
					if (titles.get(0).equals(getResources().getString(
							R.string.baidumap_citylist))) {
						mPager.setCurrentItem(1);
					} else {
						mPager.setCurrentItem(0);
					}
				} else {
					MessageTools.showToastTextShort(
							R.string.baidumap_msg_noseacrhcity,
							BaiduOfflineActivity.this);
				}
			}
		});

		loadedCity = (ListView) View_loadedcity
				.findViewById(R.id.LV_baidumap_loadedcity);
		/****** 初始化已下载列表以及抽屉的开关 ***********/
		if (loadedCitys == null) {
			// Gives the adapters an empty list instead of null when nothing has been downloaded.
			loadedCitys = new ArrayList<MKOLUpdateElement>();
		}
		loadedCityAdapter = new LocalMapAdapter2();
		loadedCity.setAdapter(loadedCityAdapter);
		// Wires the drawer arrow, which needs View_loadedcity to be inflated first.
		init();

		ScaleTextView But_SD_allload = (ScaleTextView) View_loadedcity
				.findViewById(R.id.SlidD_downloadAllcity);
		ScaleTextView But_SD_allpause = (ScaleTextView) View_loadedcity
				.findViewById(R.id.SlidD_pauseAllcity);
		ScaleTextView But_SD_alldelect = (ScaleTextView) View_loadedcity
				.findViewById(R.id.SlidD_delectAllcity);

		View.OnClickListener But_sd_onclick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				MKOLUpdateElement e = null;
				switch (id) {
				case R.id.SlidD_downloadAllcity:
					// Starts only unfinished packages (ratio below 100) and leaves finished ones
					// alone; the pause-all branch below uses the same filter.
					for (int i = 0; i < loadedCitys.size(); i++) {
						e = loadedCitys.get(i);
						if (e.ratio < 100) {
							offlineMap.start(e.cityID);
						}
					}
					MessageTools.showToastTextShort(R.string.baidumap_yetallLoad,
							BaiduOfflineActivity.this);
					break;
				case R.id.SlidD_pauseAllcity:
					for (int i = 0; i < loadedCitys.size(); i++) {
						e = loadedCitys.get(i);
						if (e.ratio < 100) {
							offlineMap.pause(e.cityID);
						}
					}
					MessageTools.showToastTextShort(R.string.baidumap_yetallpause,
							BaiduOfflineActivity.this);
					break;

				case R.id.SlidD_delectAllcity:// 删除所有
					AlertDialog.Builder normalDia = new AlertDialog.Builder(
							BaiduOfflineActivity.this);
					normalDia.setTitle(getResources().getString(
							R.string.app_name));
					normalDia.setMessage(getResources().getString(
							R.string.baidumap_dialog_alldelect));
					normalDia.setPositiveButton(getResources().getString(
							R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Removes every package through the engine, then swaps in an
									// empty list instead of querying again, so the downloaded list
									// empties at once.
									for (int i = 0; i < loadedCitys.size(); i++) {// 删除已下载的城市地图信息
										offlineMap.remove(loadedCitys.get(i).cityID);
									}

									loadedCitys = new ArrayList<MKOLUpdateElement>();
									loadedCityAdapter.notifyDataSetChanged();
									MessageTools
											.showToastTextShort(
													R.string.baidumap_dialog_alldelect,
													BaiduOfflineActivity.this);
								}
							});
					normalDia.setNegativeButton(getResources().getString(
							R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					normalDia.create().show();
					break;
				}
			}
		};

		But_SD_alldelect.setOnClickListener(But_sd_onclick);
		But_SD_allload.setOnClickListener(But_sd_onclick);
		But_SD_allpause.setOnClickListener(But_sd_onclick);
	}

	/**
	 * Hooks the drawer's open and close events so the arrow shows down when the drawer is open and
	 * up when it is closed, replaying the rotate animation each time.
	 */
	private void init() {
		arrawImageView = (ImageView) View_loadedcity
				.findViewById(R.id.arrowImage);
		slidingDrawer = (SlidingDrawer) View_loadedcity
				.findViewById(R.id.myslidingDrawer);
		slidingDrawer
				.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

					@Override
					public void onDrawerOpened() {
						arrawImageView.setImageResource(R.drawable.down);
						Animation animation = AnimationUtils.loadAnimation(
								BaiduOfflineActivity.this,
								R.drawable.arrowrote);
						arrawImageView.setAnimation(animation);
					}
				});
		slidingDrawer
				.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

					@Override
					public void onDrawerClosed() {
						arrawImageView.setImageResource(R.drawable.up);
						Animation animation = AnimationUtils.loadAnimation(
								BaiduOfflineActivity.this,
								R.drawable.arrowrote);
						arrawImageView.setAnimation(animation);
					}
				});
	}

	/**
	 * 引擎对象更新城市信息
	 * 
	 * @param update
	 */
	public void updateView(MKOLUpdateElement update) {
		// -10 means the city is not in the list. Progress for a city not yet in loadedCitys is
		// ignored until a full reload by updateView().
		int cityIndex = -10;
		for (int i = 0; i < loadedCitys.size(); i++) {
			if (loadedCitys.get(i).cityID == update.cityID) {
				loadedCitys.set(i, update);
				cityIndex = i;
				break;
			}
		}
		if (cityIndex != -10) {
			loadingCityIndex=cityIndex;//下载更新中的城市列表
			// Only this row's view is refreshed, not the whole list through notifyDataSetChanged,
			// on each progress event.
			loadedCityAdapter.updateItem(loadedCity, update);
		}

	}

	/**
	 * Reloads the whole downloaded list from the engine and redraws it. It is called after a start
	 * or a remove so that new or deleted cities appear.
	 */
	public void updateView() {
		loadedCitys = offlineMap.getAllUpdateInfo();
		if (loadedCitys == null) {
			loadedCitys = new ArrayList<MKOLUpdateElement>();
		}

		loadedCityAdapter.notifyDataSetChanged();
	}

	/**
	 * Takes a byte count. Below 1,048,576 it returns whole kilobytes, truncated (524288 gives
	 * "512K", 1000 gives "0K"); otherwise it returns megabytes to one decimal place (1572864 gives
	 * "1.5M").
	 */
	public String formatDataSize(int size) {
		String ret = "";
		if (size < (1024 * 1024)) {
			ret = String.format("%dK", size / 1024);
		} else {
			ret = String.format("%.1fM", size / (1024 * 1024.0));
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		// The offline map is released before the MapView whose controller it was initialised with.
		offlineMap.destroy();
		mapView.destroy();
		if (mapManager != null) {
			mapManager.destroy();
			mapManager = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		if (mapManager != null) {
			mapManager.stop();

		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		if (mapManager != null) {
			mapManager.start();
		}
		super.onResume();
	}

	/*********** 接口实现方法 ******************/
	@Override
	public void onGetOfflineMapState(int type, int state) {
		// Only download-progress events are handled. For them, state is passed to getUpdateInfo as
		// the city ID, and a null result is ignored.
		switch (type) {
		case MKOfflineMap.TYPE_DOWNLOAD_UPDATE: {
			MKOLUpdateElement update = offlineMap.getUpdateInfo(state);

			if (update != null) {
				updateView(update);
			}
		}
			break;

		default:
			break;

		}

	}

	/**
	 * 离线地图 专列类
	 */
	public class LocalMapAdapter extends BaseAdapter {
		/**
		 * The constructor replaces this with the caller's list reference, which the adapter then
		 * uses directly.
		 */
		private List<MKOLSearchRecord> cityList = new ArrayList<MKOLSearchRecord>();

		public LocalMapAdapter(List<MKOLSearchRecord> cityList) {
			super();
			this.cityList = cityList;
		}

		@Override
		public int getCount() {
			return cityList.size();
		}

		@Override
		public Object getItem(int index) {
			return cityList.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {

			final MKOLSearchRecord r = (MKOLSearchRecord) getItem(index);

			if (view == null) {
				view = LayoutInflater.from(BaiduOfflineActivity.this).inflate(
						R.layout.offline_city_list, null);
			}
			TextView provinceName = (TextView) view
					.findViewById(R.id.offlineMap_province);

			ScaleTextView butLoad = (ScaleTextView) view
					.findViewById(R.id.offlineMap_list_load);

			// Views are recycled, so the button is first reset to an enabled "download" state
			// before the downloaded-list check below may change it.
			butLoad.setEnabled(true);
			butLoad.setText(getResources().getString(R.string.baidumap_butloadcity));
			// 遍历已下载的城市列表，将视图中要更新的状态显示处理
			for (MKOLUpdateElement element : loadedCitys) {// 更改加载上的列表
				if (element.cityID == r.cityID) {
					if (!element.update) {
						butLoad.setEnabled(false);

						butLoad.setText(getResources().getString(
								R.string.baidumap_downloaded));
					} else {
						butLoad.setEnabled(true);
						butLoad.setText(getResources().getString(
								R.string.baidumap_cityfilenotnew));
					}
					break;
				}
			}

			// For example, a record of 524288 bytes shows as the city name followed by "(512K)".
			provinceName.setText(r.cityName + "("
					+ formatDataSize(r.size) + ")");

			butLoad.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Starting a download reloads the downloaded list, then switches to its page
					// using the same title test as the search button.
					offlineMap.start(r.cityID);
					updateView();// 刷新已下载列表

					MessageTools.showToastTextShort(R.string.loading,
							BaiduOfflineActivity.this);
					if (titles.get(0).equals(getResources().getString(
							R.string.baidumap_citylist))) {
						mPager.setCurrentItem(1);
					} else {
						mPager.setCurrentItem(0);
					}
				}
			});
			return view;
		}
	}
	/**
	 * 离线地图 已下载城市
	 */
	public  class LocalMapAdapter2 extends BaseAdapter {

		@Override
		public int getCount() {

			// Reads the activity's loadedCitys field on each call, so reassigning that field and
			// calling notifyDataSetChanged is enough to show new data.
			return loadedCitys.size();
		}

		@Override
		public Object getItem(int index) {

			return loadedCitys.get(index);
		}

		@Override
		public long getItemId(int index) {

			return index;
		}

		/**
		 * 根据item偏移更新指定条目
		 * 
		 * @param listView
		 * @param e
		 */
		public void updateItem(ListView listView, MKOLUpdateElement e) {
			// Does nothing unless updateView(MKOLUpdateElement) has just set loadingCityIndex.
			if (loadingCityIndex== -1)
				return;
			int visiblePosition = listView.getFirstVisiblePosition();
			// Child views are numbered from the first visible row, so index 5 with first visible
			// row 3 gives child 2. A row that is off screen yields null, which initViewItem skips;
			// getView redraws that row when it scrolls into view.
			View view = listView.getChildAt(loadingCityIndex - visiblePosition);
			initViewItem(view, e);
			// Reset so that a second call without a new index does nothing.
			loadingCityIndex = -1;

		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {

			MKOLUpdateElement e = (MKOLUpdateElement) getItem(index);
			if (view == null) {
				view = LayoutInflater.from(BaiduOfflineActivity.this).inflate(
						R.layout.offline_loadedcity_list, null);
			}
			initViewItem(view, e);
			return view;
		}

		/**
		 * 初始化条目和绑定事件
		 * 
		 * @param view
		 * @param e
		 */
		void initViewItem(View view, final MKOLUpdateElement e) {
			// A null view, meaning the row is off screen, is ignored.
			if (view != null) {
				ScaleTextView display = (ScaleTextView) view
						.findViewById(R.id.baidumap_lodedcity_display);
				ScaleTextView remove =(ScaleTextView)  view
						.findViewById(R.id.baidumap_lodedcity_remove);
				final  ScaleTextView pause = (ScaleTextView) view
						.findViewById(R.id.baidumap_lodedcity_pause);
				// Only a suspended city shows the "download" label. Any other shows "pause", as the
				// layout does, which the click handler treats as "pause".
				if (e.status == MKOLUpdateElement.SUSPENDED) {
					pause.setText(getResources().getString(
							R.string.baidumap_butloadcity));
				} else {
					pause.setText(getResources().getString(R.string.baidumap_pause));
				}

				TextView title = (TextView) view
						.findViewById(R.id.baidumap_lodedcity_cityname);
				TextView update = (TextView) view
						.findViewById(R.id.baidumap_lodedcity_update);
				TextView ratio = (TextView) view
						.findViewById(R.id.baidumap_lodedcity_ratio);
				ProgressBar progressBar = (ProgressBar) view
						.findViewById(R.id.baidumap_loadedcity_pbar);

				ratio.setText(e.ratio + "%");
				progressBar.setProgress(e.ratio);
				title.setText(e.cityName);

				// One listener is created per bind and serves the remove, update, display and
				// pause buttons. It dispatches on the clicked view's id and captures this row's
				// element.
				View.OnClickListener listButtOnclick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int id = v.getId();
						switch (id) {

						case R.id.baidumap_lodedcity_remove:
							offlineMap.remove(e.cityID);
							updateView();

							break;
						case R.id.baidumap_lodedcity_update:
							offlineMap.start(e.cityID);//更新CityID的离线市
							MessageTools.showToastTextShort(R.string.loading, BaiduOfflineActivity.this);
							break;
						case R.id.baidumap_lodedcity_pause:
							// The pause button toggles on its own label: the "download" label
							// means start, and any other label means pause. The label flips right
							// away, without waiting for an engine callback.
							if (pause.getText().toString()
									.equals(getResources().getString(
											R.string.baidumap_butloadcity))) {
								offlineMap.start(e.cityID);//更新CityID的离线市
								mLastClicked = e.cityID;
								pause.setText(getResources().getString(
										R.string.baidumap_pause));
								MessageTools.showToastTextShort(R.string.loading, BaiduOfflineActivity.this);

							} else {
								offlineMap.pause(e.cityID);
								pause.setText(getResources().getString(
										R.string.baidumap_butloadcity));
								MessageTools.showToastTextShort(R.string.baidumap_pauseloading,
										BaiduOfflineActivity.this);
							}
							break;

						}
					}

				};

				// Only when an update exists does the update text get the click handler that
				// restarts the download.
				if (e.update) {// 有个更新按钮,并更改下载城市的状态!！

					update.setText(getResources().getString(
							R.string.baidumap_cityfilenotnew));
					update.setOnClickListener(listButtOnclick);

				} else {
					update.setText(getResources().getString(
							R.string.baidumap_cityfileisnew));

				}

				// Unfinished downloads show the pause button and the progress bar, and finished
				// ones hide both. The display button is hidden in both cases.
				if (e.ratio < 100) {// 未下载完成
					display.setVisibility(View.GONE);
					pause.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
				} else {// 下载完成
					display.setVisibility(View.GONE);
					pause.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				}
				display.setOnClickListener(listButtOnclick);
				remove.setOnClickListener(listButtOnclick);
				pause.setOnClickListener(listButtOnclick);
			}

		}

	}
}
