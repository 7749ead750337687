/*
 * Base screen for the app's activities, all of which use a layout holding R.id.common_layout. Each
 * instance adds itself to SafeApplication when constructed and removes itself in onDestroy, which
 * lets menu actions check for a running screen before starting it. The left title icon either
 * finishes the screen or goes home, depending on clickLeftBackToHome. Popup menu items map
 * positions 0 to 4 to settings, device manager, home, logout and exit, and the back key closes the
 * popup first.
 */
package com.bratara.MTSafe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.widgets.CommonLinearLayout;

public class CommonActivity extends Activity {
	private CommonLinearLayout commonLinearLayout;
	private PopupWindow popupWindow;
	private View popupWindow_view;
	private ListView listView;
	private String[] itemName;
	private boolean clickLeftBackToHome = false;
	protected SystemSettingActivity.ChangeLanguageListener changeLanguageListener;

	public CommonActivity() {
		// This runs at construction, before onCreate, so the screen is listed for its whole life
		// until onDestroy removes it.
		SafeApplication.getInstance().addActivity(this);
	}
	
	public void setClickLeftBackToHome(){
		clickLeftBackToHome=true;
	}

	private View.OnClickListener getOnMenuItemClickListener(final int index) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String localClassName = getLocalClassName();
				switch (index) {
				case 0:
					// Starts settings only when no instance is already listed, so repeated taps do
					// not stack copies.
					if (!SafeApplication.getInstance().checkExistActivity(
							SystemSettingActivity.class)) {
						startActivity(new Intent(getBaseContext(),
								SystemSettingActivity.class));
					}
					break;
				case 1:
					if (!SafeApplication.getInstance().checkExistActivity(
							DeviceManagerActivity.class)) {
						startActivity(new Intent(getBaseContext(),
								DeviceManagerActivity.class));
					}
					break;
				case 2:
					SafeApplication.getInstance().backToHome();
					break;
				case 3:
					SettingTools settingTools = new SettingTools(getBaseContext());
					// Auto login is switched off before returning to login.
					settingTools.setBooleanShared("auto_login", false);

					SafeApplication.getInstance().backToLogin(CommonActivity.this);
					break;
				case 4:
					SafeApplication.getInstance().exit();
					break;
				}

				// Every choice, including an unknown index, closes the popup.
				popupWindow.dismiss();
			}
		};
	}

	public CommonLinearLayout getCommonLinearLayout() {
		// The view is looked up lazily because onCreate here runs before subclasses call
		// setContentView, which can leave the field null.
		if (commonLinearLayout == null) {
			commonLinearLayout = getMainContentView();
		}
		return commonLinearLayout;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commonLinearLayout = (CommonLinearLayout) findViewById(R.id.common_layout);
	}

	protected void onStart() {
		super.onStart();
		// Set at start rather than in onCreate, so the subclass layout already exists when the
		// listener is attached.
		initLeftIcon();
	}

	protected void onDestroy() {
		super.onDestroy();
		SafeApplication.getInstance().removeActivity(this);
	}

	protected void initLeftIcon() {
		CommonLinearLayout mainCommonLayout = getMainContentView();
		mainCommonLayout.setOnLeftIconClick(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!clickLeftBackToHome)
					finish();
				else {
					SafeApplication.getInstance().backToHome();
				}
			}
		});
	}

	/**
	 * Back closes a showing popup and returns false. With no popup it finishes the screen. With a
	 * hidden popup nothing happens. Every other key goes on to the system (volume and the like).
	 */
	@Override
	public boolean onKeyDown(final int in_nKeyCode, KeyEvent in_objEvent) {
		if (in_nKeyCode == KeyEvent.KEYCODE_BACK) {
			if (popupWindow != null) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
					return false;
				}
			} else {
				finish();
			}
		}

		return in_nKeyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(in_nKeyCode, in_objEvent);
	}

	protected CommonLinearLayout getMainContentView() {
		return ((CommonLinearLayout) findViewById(R.id.common_layout));
	}
}
