/*
 * Shows the sign-in screen: account and password fields, a QR scan that fills the account, a
 * find-password request, and a menu to pick the server host. A login attempt comes from the login
 * button, the keyboard Done action or saved auto-login. It passes through checkLoginInfo into
 * doLogin, whose callback posts a status code to mMessageHandler, which drives the progress dialog
 * and toasts. On success the credentials and auto-login flags are saved, the parsed UserInfo goes
 * to SafeApplication, and MainActivity replaces this screen. Switching servers rewrites the stored
 * host, reruns RemoteInfo.initHost and builds a fresh mUserService.
 */
package com.bratara.MTSafe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.bratara.MTSafe.api.HTTPRemote;
import com.bratara.MTSafe.api.RemoteInfo;
import com.bratara.MTSafe.api.RestfulWCFServiceUser;
import com.bratara.MTSafe.common.MessageTools;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.ResultInfo;
import com.bratara.MTSafe.datastructure.UserInfo;
import com.bratara.MTSafe.update.UpdateManager;
import com.bratara.MTSafe.widgets.BoldScaleTextView;
import com.bratara.MTSafe.widgets.DefineProgressDialog;
import com.bratara.MTSafe.widgets.ScaleTextView;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	/**
	 * Rebuilt in onOptionsItemSelected after each server switch, once RemoteInfo.initHost has run
	 * with the new host.
	 */
	private RestfulWCFServiceUser mUserService = new RestfulWCFServiceUser();
	/**
	 * Static, so the double-Back exit window is shared by every LoginActivity instance; the first
	 * Back press sets it and a timer task clears it two seconds later.
	 */
	private static Boolean isQuit = false;
	private EditText mAccountEd;
	private EditText mPasswordEd;
	private ScaleTextView mLoginTxt;
	private BoldScaleTextView mFindPasswordTxt;
	private UpdateManager mUpdateManager;
	private SettingTools mSettingTools;
	private DefineProgressDialog mProgressDialog;

	private String mCurrentLang = "";
	/**
	 * Message codes handled by mMessageHandler: every code except LOGIN_EXECUTING hides the
	 * progress dialog, and the three failure codes also show a toast.
	 */
	private final int LOGIN_SUCCEED = 0;
	private final int LOGIN_EXECUTING = 1;
	private final int LOGIN_WRONG = 2;
	private final int NET_WRONG = 3;
	private final int SERVICE_WRONG = 4;

	private Handler mMessageHandler;
	// for QR

	private final static int SCANNIN_GREQUEST_CODE = 1;

	/**
	 * Looks up the platform's internal status_bar_height dimension id by reflection and resolves
	 * it to pixels; if the class, field or resource lookup throws, the trace is printed and the
	 * fallback of 38 is returned.
	 */
	public int getBarHeight() {
		int statusBarHeight = 38;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object o = c.newInstance();
			Field field = c.getField("status_bar_height");
			// The field holds a resource id; parsing its string form gives the int passed to
			// getDimensionPixelSize.
			int x = Integer.parseInt(field.get(o).toString());
			statusBarHeight = getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return statusBarHeight;
	}

	/**
	 * Starts an update check whose callback does nothing, so its result is not acted on by this
	 * screen.
	 */
	private void checkUpdate() {
		mUpdateManager.doUpdate(false, false, new UpdateManager.UpdateCallbackListener() {

			@Override
			public void callBack(String result, boolean isSucceed) throws JSONException {
			}
		});

	}

	/**
	 * Language index 0 is chosen for a zh-CN locale and 1 for anything else, and is passed as the
	 * default for the SystemLanguage setting before RemoteInfo sets up the host.
	 */
	private void initHost() {
		int defaultLanaguage = Utility.getLocaleLanguage().equals("zh-CN") ? 0 : 1;
		mSettingTools.getIntSharedWithDefault("SystemLanguage", defaultLanaguage);
		RemoteInfo.initHost(LoginActivity.this);
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Must be created before initHost runs below, because initHost reads settings through it.
		mSettingTools = new SettingTools(this);
		super.onCreate(savedInstanceState);
		initHost();
		RemoteInfo.initHost(LoginActivity.this);

		// A bare language code such as zh or en; onCreateOptionsMenu uses it to pick the default
		// server when no host is saved.
		mCurrentLang = this.getResources().getConfiguration().locale.getLanguage();

		setContentView(R.layout.activity_login);

		// 窗口属性
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		View qrImg = findViewById(R.id.iv_qr_code);
		// Opens the QR scanner for a result; onActivityResult copies the scanned text into the
		// account field.
		qrImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, MipcaCaptureActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, SCANNIN_GREQUEST_CODE);

			}

		});

		getWindowManager().getDefaultDisplay().getHeight();
		getBarHeight();

		mAccountEd = (EditText) findViewById(R.id.login_edittext_account);
		mPasswordEd = (EditText) findViewById(R.id.login_edittext_password);

		// Pressing Done on the password keyboard logs in directly, without the network check the
		// login button makes.
		mPasswordEd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					checkLoginInfo();
				}
				return false;
			}
		});
		mLoginTxt = (ScaleTextView) findViewById(R.id.login_button_login);
		mFindPasswordTxt = (BoldScaleTextView) findViewById(R.id.login_btn_findpwd);
		mUpdateManager = new UpdateManager(this);

		boolean netWorkuseful = Utility.checkNetworkUseful(LoginActivity.this);
		mProgressDialog = new DefineProgressDialog(this);
		// A missing network only shows a toast; the fields stay usable, and the login button
		// checks the network again on every tap.
		if (!netWorkuseful) {
			MessageTools.showToastTextShort(R.string.failed_connect_server, LoginActivity.this);
			mProgressDialog.hide();
		}

		// Created on the main thread, so messages sent from the login callback are handled there,
		// where the dialog and toasts can be touched.
		mMessageHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					if (msg.what == LOGIN_EXECUTING) {
						mProgressDialog.show();
					}
					if (msg.what == LOGIN_SUCCEED) {
						mProgressDialog.hide();
					}
					if (msg.what == LOGIN_WRONG) {
						mProgressDialog.hide();
						MessageTools.showToastTextShort(R.string.account_or_password_wrong, LoginActivity.this);
					}

					if (msg.what == NET_WRONG) {
						mProgressDialog.hide();
						MessageTools.showToastTextShort(R.string.network_wrong, LoginActivity.this);
					}
					if (msg.what == SERVICE_WRONG) {
						mProgressDialog.hide();
						MessageTools.showToastTextShort(R.string.service_no_response, LoginActivity.this);
					}
				}
				super.handleMessage(msg);
			}
		};

		mLoginTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 隐藏键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// The window token comes from getCurrentFocus, so a view must hold focus when the
				// button is tapped.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				boolean netWorkuseful = Utility.checkNetworkUseful(LoginActivity.this);
				if (netWorkuseful) {
					checkLoginInfo();
				} else {
					// The network failure goes through the handler so that dialog and toast
					// handling stay in one place.
					mMessageHandler.sendEmptyMessage(NET_WRONG);
				}
			}
		});
		mFindPasswordTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty account is refused locally; otherwise the dialog stays up until the
				// find-password callback dismisses it.
				if (mAccountEd.getText().toString().equals("")) {
					Toast.makeText(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.account_not_allow_empty), Toast.LENGTH_SHORT).show();
				} else {
					mProgressDialog.show();
					mUserService.findPasswordToEmail(mAccountEd.getText().toString(), new HTTPRemote.CallbackListener() {
						@Override
						public void callBack(String json, boolean isSucceed) throws JSONException {
							mProgressDialog.dismiss();
							// The failure text is the default and is replaced only when the
							// request succeeded and ResultInfo.state is true. Example: a transport
							// failure and a reply with state false both show login_findpwd_failed.
							String result = LoginActivity.this.getResources().getString(R.string.login_findpwd_failed);
							if (isSucceed) {
								ResultInfo resultInfo = new Gson().fromJson(json, ResultInfo.class);
								if (resultInfo.state) {
									result = LoginActivity.this.getResources().getString(R.string.login_findpwd_succeed);
								}
							}
							Toast.makeText(LoginActivity.this, result, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
		// Saved credentials are restored only when remember_password is set, and auto-login runs
		// only inside that branch, so auto_login alone never starts a login. doLogin writes both
		// flags as true after a successful login.
		boolean rememberPasswordFlag = mSettingTools.getBooleanShared("remember_password");
		boolean autoLoginFlag = mSettingTools.getBooleanShared("auto_login");
		if (rememberPasswordFlag) {
			String userName = mSettingTools.getStringShared("login_username").toString();
			String userPassword = mSettingTools.getStringShared("login_password").toString();
			mAccountEd.setText(userName);
			mPasswordEd.setText(userPassword);
			if (autoLoginFlag) {
				checkLoginInfo();
			}
		}
		checkUpdate();

		// 窗口属性
		if ((SafeApplication.getInstance().mScreenHeight == 1280) && (SafeApplication.getInstance().mScreenWidth == 800)) {
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			param.setMargins(0, 0, 0, 30);
			findViewById(R.id.ly_btn).setLayoutParams(param);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids: Menu.FIRST opens account management, and FIRST+2 (USA) and FIRST+3 (CN) are
		// the server choices in group 2, handled in onOptionsItemSelected.
		menu.add(Menu.NONE, Menu.FIRST, 0, R.string.account_management);
		SubMenu languageGroup = menu
				.addSubMenu(Menu.NONE, Menu.FIRST + 1, 1, R.string.login_server)
				.setIcon(R.drawable.service);
		languageGroup.add(2, Menu.FIRST + 2, 1, R.string.login_usa_server);
		languageGroup.add(2, Menu.FIRST + 3, 2, R.string.login_cn_server);
		// Exclusive checking, so checking one server unchecks the other.
		languageGroup.setGroupCheckable(2, true, true);

		// A saved host equal to RemoteInfo.serverUsa checks USA and any other non-empty host
		// checks CN. With nothing saved the device language decides: zh checks CN, while en or any
		// other code checks USA.
		String serviesUrl = mSettingTools.getStringShared("server_host");
		if (!serviesUrl.equals("")) {
			if (serviesUrl.equals(RemoteInfo.serverUsa)) {
				menu.findItem(Menu.FIRST + 2).setChecked(true);
			} else {
				menu.findItem(Menu.FIRST + 3).setChecked(true);
			}
		} else {
			if (mCurrentLang.indexOf("zh") >= 0) {
				menu.findItem(Menu.FIRST + 3).setChecked(true);
			} else {
				menu.findItem(Menu.FIRST + 2).setChecked(true);
			}
		}

		languageGroup.setHeaderIcon(android.R.drawable.ic_menu_compass);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case SCANNIN_GREQUEST_CODE:
				// The extras are read only on RESULT_OK; the scanned text is taken from the result
				// extra.
				if (resultCode == RESULT_OK) {
					Bundle bundle = data.getExtras();
					// 显示扫描到的内容
					String result = bundle.getString("result");
					mAccountEd.setText(result);
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each server choice stores the host, reruns initHost, rebuilds mUserService and sets
		// SafeApplication.mLanguage to 1 for USA or 0 for CN.
		switch (item.getItemId()) {
			case Menu.FIRST:

				Intent intent = new Intent(this, AccountManagementActivity.class);
				startActivity(intent);
				break;
			case Menu.FIRST + 2:
				item.setChecked(true);
				mSettingTools.setStringShared("server_host", RemoteInfo.serverUsa);
				initHost();
				mUserService = new RestfulWCFServiceUser();
				SafeApplication.mLanguage = 1;
				break;
			case Menu.FIRST + 3:
				item.setChecked(true);
				mSettingTools.setStringShared("server_host", RemoteInfo.serverCn);
				initHost();
				mUserService = new RestfulWCFServiceUser();
				SafeApplication.mLanguage = 0;
				break;
		}
		return false;
	}

	/**
	 * One timer serves every Back press; each first press schedules a single reset task on it.
	 */
	Timer timer = new Timer();
	/**
	 * Copies the account and password extras of a readlogin broadcast into the two fields;
	 * registered in onResume, unregistered in onDestroy.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.obd2.action.readlogin")) {
				Bundle bundle = intent.getExtras();
				mAccountEd.setText(bundle.get("account").toString());
				mPasswordEd.setText(bundle.get("password").toString());
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first Back press only shows a hint, and a second press before the two-second reset
		// finishes this screen and calls SafeApplication's exit. Example: presses at 0 s and 1.5 s
		// exit, while presses at 0 s and 2.5 s just show the hint twice.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isQuit == false) {
				isQuit = true;
				MessageTools.showToastTextShort(R.string.tap_onemore_to_exit, getBaseContext());
				TimerTask task = new TimerTask() {
					public void run() {
						isQuit = false;
					}
				};
				timer.schedule(task, 2000);
			} else {
				finish();
				SafeApplication.getInstance().exit();
			}
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.obd2.action.readlogin");
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps do
		// not reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(broadcastReceiver, intentFilter);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	/**
	 * An empty account or password is reported as LOGIN_WRONG without any request; otherwise the
	 * progress dialog is shown through the handler and doLogin sends the request.
	 */
	public void checkLoginInfo() {

		final String username = mAccountEd.getText().toString();
		final String userpassword = mPasswordEd.getText().toString();
		if (username.equals("") || userpassword.equals("")) {
			mMessageHandler.sendEmptyMessage(LOGIN_WRONG);
		} else {
			mMessageHandler.sendEmptyMessage(LOGIN_EXECUTING);
			doLogin(username, userpassword);
		}

	}

	protected void doLogin(final String account, final String password) {

		mUserService.login(account, password,
				new HTTPRemote.CallbackListener() {
					@Override
					public void callBack(String json, boolean isSucceed) throws JSONException {
						// A failed request becomes SERVICE_WRONG; a reply whose state is false
						// becomes LOGIN_WRONG.
						if (!isSucceed) {
							mMessageHandler.sendEmptyMessage(SERVICE_WRONG);
						} else {
							JSONObject data = new JSONObject(json);
							// The cast expects state to be a JSON boolean; any other type makes
							// the cast throw.
							Boolean state = (Boolean) data.get("state");
							if (state) {
								mMessageHandler.sendEmptyMessage(LOGIN_SUCCEED);
								// Saving the credentials and setting both flags makes the next
								// onCreate restore and auto-submit them.
								mSettingTools.setStringShared("login_username", account);
								mSettingTools.setStringShared("login_password", password);
								mSettingTools.setBooleanShared("auto_login", true);
								mSettingTools.setBooleanShared("remember_password", true);
								mProgressDialog.dismiss();
								// The value field holds the user record as a string; it passes
								// through Utility.filterDateTimeFormatFromAspnet before the common
								// Gson parses it into UserInfo.
								String value = Utility.filterDateTimeFormatFromAspnet(data.get("value").toString());
								UserInfo userInfo = Utility.getCommonGson().fromJson(value, UserInfo.class);
								SafeApplication.getInstance().setCurrentUserInfo(userInfo);
								// The user record is stored in SafeApplication and its UserID is
								// kept in received_userid before MainActivity starts and this
								// screen finishes.
								mSettingTools.setIntShared("received_userid", userInfo.UserID);
								startActivity(new Intent(LoginActivity.this, MainActivity.class));
								finish();
							} else {
								mMessageHandler.sendEmptyMessage(LOGIN_WRONG);
							}
						}
					}
				});
	}

}
