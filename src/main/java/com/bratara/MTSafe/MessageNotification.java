/*
 * Lists the alarms in SafeApplication.hasShowAlarmId that are not yet read, flags each as read as
 * it is added, and broadcasts OPEN_ACTION on start and CLOSE_ACTION on destroy. A language change
 * reruns the whole creation path, including super.onCreate and setContentView.
 */
package com.bratara.MTSafe;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.bratara.MTSafe.adapter.MessageListAdapter;
import com.bratara.MTSafe.datastructure.AlarmInfoSimple;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class MessageNotification extends CommonActivity {

	private ListView m_listView;
	private MessageListAdapter m_adapter;
	private List<AlarmInfoSimple> AlarmInfoSimples = new ArrayList<AlarmInfoSimple>();

	public final static String OPEN_ACTION = "com.bratara.MTSafe.action.OPEN_MESSAGE_ACTIVITY";
	public final static String CLOSE_ACTION = "com.bratara.MTSafe.action.CLOSE_MESSAGE_ACTIVITY";

	/**
	 * Calls super.onCreate itself, which is why onCreate does not.
	 */
	private void initFirst(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_notification);
		initAllComponents();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		initFirst(savedInstanceState);
		changeLanguageListener = new SystemSettingActivity.ChangeLanguageListener() {

			@Override
			public void afterChangeLanguage() {
				initFirst(savedInstanceState);
			}
		};
	}

	private void initAllComponents() {
		// 屏幕信息
		int screenw = getWindowManager().getDefaultDisplay().getWidth();
		int screenh = getWindowManager().getDefaultDisplay().getHeight();
		// Scale is the width divided by 480 and rounded half-up to two places. Example: 720 px
		// gives 1.5, and 800 px gives 1.6667, stored as 1.67.
		float screenscale = screenw / 480f;
		BigDecimal b = new BigDecimal(screenscale);
		screenscale = b.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
		SafeApplication.getInstance().mScreenScale = screenscale;
		SafeApplication.getInstance().mScreenWidth = screenw;
		SafeApplication.getInstance().mScreenHeight = screenh;

		// Entries are flagged read as they are added, so a later rerun after a language change
		// adds none of them again, while the list keeps those already added.
		for (AlarmInfoSimple info : SafeApplication.hasShowAlarmId.values()) {
			if (info.Read == false) {
				AlarmInfoSimples.add(info);
				info.Read = true;
			}
		}

		m_adapter = new MessageListAdapter(AlarmInfoSimples,
				MessageNotification.this);

		m_listView = (ListView) findViewById(R.id.listview_message_notification);
		m_listView.setAdapter(m_adapter);

		getMainContentView().hideRightButton();
	}

	@Override
	protected void onStart() {
		super.onStart();
	
		Intent intent = new Intent();
		intent.setAction(OPEN_ACTION);
		sendBroadcast(intent);
	}

	@Override
	protected void onDestroy() {
		Intent intent = new Intent();
		intent.setAction(CLOSE_ACTION);
		sendBroadcast(intent);
		super.onDestroy();
	}

}
