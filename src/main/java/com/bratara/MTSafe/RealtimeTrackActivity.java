/*
 * Shows a map that follows one device's live position. Creating the activity sets up the realtime
 * map fragment, reads the device IMEI from the launching intent and looks up its DeviceInfo. Once
 * the map has loaded, it caches the controller and draws the device's last known point. While the
 * activity is started, a broadcast receiver takes IMEI-to-LocationInfo maps and redraws this
 * device's entry, so updates only arrive between onStart and onStop.
 */
package com.bratara.MTSafe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.datastructure.LocationInfo;
import com.bratara.MTSafe.map.Interface.IMapRealTimeContoller;
import com.bratara.MTSafe.map.MeiMapType;

import java.util.HashMap;

public class RealtimeTrackActivity extends CommonFragmentActivity
{
    /**
     * Key used to pick this device's entry out of each broadcast map.
     */
    private String mImei="";
    /**
     * Stays null until the map finishes loading, which is why loadRealTimePoint checks it.
     */
    private IMapRealTimeContoller iMapRealTimeContoller;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_realtime_track);
        initAllComponents();
	}
	
	private void initAllComponents(){
		initFragment(MeiMapType.TYPE_CONTROLLER_REALTIME);
		// The launching intent must carry an "imei" extra, or this line throws.
		mImei = getIntent().getExtras().get("imei").toString();
		final DeviceInfo deviceInfo=SafeApplication.getInstance().getDeviceByImei(mImei);
		
		this.setMapListener(new MapFragmentActivity.MapListener() {
            @Override
            public void onAfterLoadedMap() {
                iMapRealTimeContoller = getMapRealTimeController();
                if (iMapRealTimeContoller.isValid())
                {
                    iMapRealTimeContoller.setDrawPointCount(20);

                    // The first point is drawn only when the device already has last-known data;
                    // otherwise the map waits for the first broadcast.
                    if(deviceInfo.CheckHasLastData())
                    {
                        loadRealTimePoint(deviceInfo.LastInfo);
                    }
                }
            }
        });

		initLeftIcon();
	}
	
	private void loadRealTimePoint(LocationInfo locationInfo)
    {
        // A broadcast can arrive after onStart but before the map has loaded, so drawing is
        // skipped until the controller exists and is valid.
        if(iMapRealTimeContoller != null && iMapRealTimeContoller.isValid())
        {
            iMapRealTimeContoller.setDrawPointCount(20);
            iMapRealTimeContoller.drawRealTime(locationInfo);
        }
    }
	
	private final BroadcastReceiver receiver=new BroadcastReceiver()
	{
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals("com.bratara.MTSafe.action.SEND_LASTINFO"))
			{
				// The extra is a map keyed by IMEI that can cover several devices at once.
				HashMap<String, LocationInfo> list = (HashMap<String, LocationInfo>)intent.getSerializableExtra("LastInfoList");
				// Entries for other devices are ignored.
				if(list.containsKey(mImei))
				{
					loadRealTimePoint(list.get(mImei));
				}
			}
		 }
	}; 
	
	private void registerReceiver() 
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bratara.MTSafe.action.SEND_LASTINFO");
		registerReceiver(receiver, filter);
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		registerReceiver();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Paired with the registration in onStart, so each visible period registers the receiver
		// exactly once.
		unregisterReceiver(receiver);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if(KeyEvent.KEYCODE_BACK == keyCode)
		{
			finish();
		}
		// Every key-up is reported as handled, not just back.
		return true;
	}
    
}
