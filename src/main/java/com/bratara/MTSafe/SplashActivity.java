/*
 * Shows the launch screen while it picks the display language and server host, prepares the local
 * database, and records screen size and a width-based scale on the application object. onCreate
 * does this setup, then posts a delayed message to mHandler. That message opens the guide while
 * first_use is set and otherwise runs doRedirect. doRedirect either logs in with the stored
 * account and opens the main screen, or falls back to the login screen, and every exit starts the
 * next activity and finishes this one.
 */
package com.bratara.MTSafe;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.bratara.MTSafe.api.HTTPRemote;
import com.bratara.MTSafe.api.RemoteInfo;
import com.bratara.MTSafe.api.RestfulWCFServiceUser;
import com.bratara.MTSafe.common.FormatTools;
import com.bratara.MTSafe.common.MessageTools;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.database.DBHelper;
import com.bratara.MTSafe.datastructure.UserInfo;
import com.bratara.MTSafe.widgets.ScaleTextView;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
    /**
     * How long the splash stays up before the guide opens on first use; the other path waits only
     * 100 ms.
     */
    private static final long SPLASH_DELAY_MILLIS = 3000;

    /**
     * Message codes read by mHandler: GO_DIRECT runs doRedirect and GO_GUIDE opens the guide
     * screen.
     */
    private static final int GO_DIRECT = 1000;
    private static final int GO_GUIDE = 1001;

    private boolean mFirstIn = true;
    private SettingTools mSettingTool;

    private ScaleTextView tvVersion;

    /**
     * Runs the delayed navigation posted from onCreate, so the follow-up work starts only after
     * onCreate has returned and the layout is on screen.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GO_DIRECT:
                    doRedirect();
                    break;
                case GO_GUIDE:
                    goGuide();
                    break;
            }

            super.handleMessage(msg);
        }
    };

    private void doDataBaseTask() {
        DBHelper dbh = new DBHelper(this);
        // A failure to create the database is only logged, and startup goes on either way.
        try {
            dbh.createDataBase();// 建庫
        } catch (IOException e) {
            Log.e("com.obd2.view", e.getMessage());
        }
    }

    private void initHost() {
        // Language codes used by setLanguage are 0 for simplified Chinese and 1 for English. A
        // device locale of zh-CN defaults to 0 and anything else to 1, and a saved SystemLanguage
        // value overrides both.
        int defaultLanguage = 0;
        if (!Utility.getLocaleLanguage().equals("zh-CN"))
            defaultLanguage = 1;
        int language = mSettingTool.getIntSharedWithDefault("SystemLanguage", defaultLanguage);
        setLanguage(language);

        String server = mSettingTool.getStringSharedWithDefault("server_host", "");
        // With no saved host, the server is picked by language, and a language value other than 0
        // or 1 leaves it empty; a saved host is written back unchanged.
        if (server.equals("")) {
            if (language == 0) {
                mSettingTool.setStringShared("server_host", RemoteInfo.serverCn);
            } else {
                if (language == 1) {
                    mSettingTool.setStringShared("server_host", RemoteInfo.serverUsa);
                }
            }
        } else {
            mSettingTool.setStringShared("server_host", server);
        }
        // Called only after server_host has been settled above.
        RemoteInfo.initHost(SplashActivity.this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 得到攝SETTINGTOOL
        mSettingTool = new SettingTools(this);
        // 初始化host
        initHost();

        // initHost has already applied the chosen locale, so this layout and the version text
        // below load their strings in that language.
        setContentView(R.layout.activity_splash);// 先顯示圖片
        tvVersion = (ScaleTextView) findViewById(R.id.tv_version);
        tvVersion.setText(getString(R.string.app_name) + " " + Utility.getSystemVersion(this));

        findViewById(R.id.iv_background).setBackgroundDrawable(new BitmapDrawable(Utility.decodeResource(getResources(), R.drawable.welcome)));
        // 数据库操作
        doDataBaseTask();
        FormatTools.resourceContext = this;
        // A stored version that differs from the running one resets the guide, turns auto-login
        // off and flags the update notice. This includes the 0.0.9 default used when no version is
        // stored yet. The current version is then stored, so the reset happens once per version
        // change.
        String version = mSettingTool.getStringSharedWithDefault("system_version", "0.0.9");
        String nowVersion = Utility.getSystemVersion(this);
        if (!version.equals(nowVersion)) {
            mSettingTool.setBooleanShared("first_use", true);
            mSettingTool.setBooleanShared("auto_login", false);
            mSettingTool.setBooleanShared("system_show_update", true);
        }
        mSettingTool.setStringShared("system_version", nowVersion);

        mFirstIn = mSettingTool.getBooleanShared("first_use");
        WindowManager wm = this.getWindowManager();

        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();

        // Scale is screen width over a 480-pixel base, rounded half-up to two decimals: 720 gives
        // 1.50, and 800 gives 1.666… and so 1.67.
        float base = (float) width;
        float scale = base / 480;
        BigDecimal bd = new BigDecimal(scale);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        SafeApplication.getInstance().mScreenScale = bd.floatValue();
        SafeApplication.getInstance().mScreenWidth = width;
        SafeApplication.getInstance().mScreenHeight = height;

        // 第一次开始需要显示引导画面
        if (mFirstIn) {
            // First use keeps the splash up for three seconds before the guide; otherwise the
            // redirect runs after 100 ms.
            mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
        } else {
            // 自动登录
            mHandler.sendEmptyMessageDelayed(GO_DIRECT, 100);
        }
    }

    private void doRedirect() {
        // Without a network, a long toast is shown and the login screen opens after two seconds.
        boolean networkuseful = Utility.checkNetworkUseful(this);
        if (networkuseful) {
            boolean autologin = mSettingTool.getBooleanShared("auto_login");
            if (autologin) {
                // 自动登录
                String account = mSettingTool.getStringShared("login_username");
                String psw = mSettingTool.getStringShared("login_password");
                // Logs in with the saved username and password, and the callback then chooses
                // between the main and login screens.
                RestfulWCFServiceUser userservice = new RestfulWCFServiceUser(3000);
                userservice.login(account, psw, new HTTPRemote.CallbackListener() {

                    @Override
                    public void callBack(String result, boolean valid) throws JSONException {
                        // A reply that is not valid turns auto-login off, so the next start goes
                        // straight to the login screen.
                        if (!valid) {
                            mSettingTool.setBooleanShared("auto_login", false);
                            gotoLoginPage();
                        } else {
                            JSONObject json = new JSONObject(result);
                            // The state field must hold a Boolean. When it is true, value holds
                            // the user record, whose dates are converted from the ASP.NET format
                            // before Gson maps it to UserInfo.
                            Boolean state = (Boolean) json.get("state");
                            if (state) {
                                String userJson = json.get("value").toString();
                                userJson = Utility.filterDateTimeFormatFromAspnet(userJson);
                                Gson gson = Utility.getCommonGson();
                                UserInfo userinfo = gson.fromJson(userJson, UserInfo.class);
                                // The user is kept on the application object and its id saved
                                // before the main screen opens.
                                SafeApplication.getInstance().setCurrentUserInfo(userinfo);
                                mSettingTool.setIntShared("received_userid", userinfo.UserID);
                                gotoMainPage();
                            } else {
                                MessageTools.showToastTextShort(R.string.account_or_password_wrong, SplashActivity.this);
                                gotoLoginPage();
                            }
                        }
                    }
                });
            } else
                gotoLoginPage();
        } else {
            MessageTools.showToastTextLong(getString(R.string.network_wrong), this);
            // 延时进入登录页面
            Handler mHander = new Handler();
            mHander.postDelayed(new Runnable() {
                public void run() {
                    gotoLoginPage();
                }
            }, 2000);
        }

    }

    /**
     * 0 selects simplified Chinese and 1 English; any other value keeps the current locale, and
     * the configuration is still re-applied to this activity's resources.
     */
    public void setLanguage(int lang) {
        Resources resources = getResources();// 获得res资源对象
        android.content.res.Configuration config = resources.getConfiguration();// 获得设置对象
        DisplayMetrics dm = resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。
        if (lang == 0)// 切换为中文
        {
            config.locale = Locale.SIMPLIFIED_CHINESE;
        } else if (lang == 1)// 切换為英文
        {
            config.locale = Locale.ENGLISH;
        }
        resources.updateConfiguration(config, dm);

    }

    /**
     * Each navigation method finishes this activity, so Back from the next screen does not return
     * to the splash.
     */
    private void gotoLoginPage() {
        Intent it = new Intent(this, LoginActivity.class);
        startActivity(it);
        finish();
    }

    private void gotoMainPage() {
        Intent i = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(i);
        finish();
    }

    private void goGuide() {
        Intent i = new Intent(SplashActivity.this, GuideActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Key presses are not passed on to the base Activity handling, so Back does not close the
     * splash through the default path.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
