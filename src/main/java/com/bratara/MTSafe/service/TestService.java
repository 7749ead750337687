/*
 * Blinks two LED indicators on a one-second tick. A battery receiver keeps batteryValue as a
 * percentage. A Timer fires every 1 s after a 1.5 s delay and posts CLOSE_ALERTDIALOG to mHandler.
 * mHandler runs on ledThread and alternates ticks: even ticks pulse the work LED for 300 ms, and
 * odd ticks pulse the power LED only when the battery is at 15 % or less. The LED methods only
 * log. onDestroy cancels the timer, unregisters the receiver and quits ledThread.
 */
package com.bratara.MTSafe.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class TestService extends Service {
	private static final String TAG = "MainService";
	private final int CLOSE_ALERTDIALOG = 0;

	/**
	 * Tick counter whose parity picks which LED the handler pulses.
	 */
	private int timecount = 0;
	/**
	 * Stays 0 until the first battery broadcast arrives. Until then the power LED counts as low
	 * battery and blinks.
	 */
	private int batteryValue = 0;

	public TestService() {
		// The constructor body runs after the field initializers and the ledThread start block, so
		// mHandler already exists before the timer can fire.
		this.delayCloseController = new DelayCloseController();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "----onBind-----");
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "---------onCreate--------");
		registerReceiver(batteryChangedReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); //监听电池信息
		// The first tick comes 1500 ms after creation, then one tick every 1000 ms.
		this.delayCloseController.timer.schedule(this.delayCloseController, 1500, 1000);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The timer is cancelled first so no new message reaches mHandler while ledThread is
		// quitting.
		this.delayCloseController.timer.cancel();
		unregisterReceiver(batteryChangedReceiver);
		ledThread.quit();
		super.onDestroy();
	}

	public void onPowerLed() {
		Log.d(TAG, "------------onPowerLed-------------");
		
	}

	public void offPowerLed() {
		Log.d(TAG, "------------offPowerLed-------------");
	}


	public void onWorkLed() {
		Log.d(TAG, "------------onWorkLed-------------");

	}

	public void offWorkLed() {
		Log.d(TAG, "------------offWorkLed-------------");
	}


	/**
	 * A TimerTask that owns its own Timer, which schedules it and is cancelled in onDestroy.
	 */
	private class DelayCloseController extends TimerTask {
		private Timer timer = new Timer();

		public void run() {

			Message messageFinish = new Message();
			messageFinish.what = CLOSE_ALERTDIALOG;

			// Handing the tick to mHandler moves the 300 ms sleeps onto ledThread, off the timer's
			// thread.
			mHandler.sendMessage(messageFinish);

		}
	};

	private HandlerThread ledThread = new HandlerThread(TAG);
	{
		// The thread must be started before mHandler's initializer runs, or getLooper would have
		// no looper to return. Declaration order therefore matters.
		ledThread.start();
	}

	/**
	 * The Handler runs on its own thread, so each 300 ms sleep below blocks that thread and not the
	 * main thread.
	 */
	private Handler mHandler = new Handler(ledThread.getLooper()) {

		public void handleMessage(Message msg) {

			switch (msg.what) {

			case CLOSE_ALERTDIALOG: { //一秒进入一次

				// For example, tick 0 pulses the work LED. Tick 1 pulses the power LED only at 15
				// % or lower, and otherwise does nothing.
				if (timecount % 2 == 1) { //电量
					if (batteryValue <= 15) {
					    onPowerLed();
					        try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
					    offPowerLed();
						Log.d(TAG, "------PowerLed------");
					}
				} else {
					onWorkLed();
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					offWorkLed();
					Log.d(TAG, "------WorkLed------");
				}
				
				timecount++;

			}
				break;

			}
		}

	};

	private BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				Log.d(TAG, "----------level---" + level);
				Log.d(TAG, "----------scale---" + scale);
				Log.d(TAG, "----------Total---" + (level * 100 / scale) + "%");

				// Integer division gives a whole percentage. For example, level 45 on scale 50
				// gives 4500 / 50 = 90.
				batteryValue = (level * 100 / scale);
			}
		}
	};

	private DelayCloseController delayCloseController;
	
	
}
