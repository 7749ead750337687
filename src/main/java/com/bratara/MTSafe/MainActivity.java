/*
 * Runs the home screen of a tracker app. It shows one selected device at a time, with its name,
 * photo, address, battery, GSM and GPS state and alarm label, and lets the user swipe or tap
 * through the signed-in user's trackers. A sliding map drawer draws that device's marker. Fresh
 * data arrives through broadcasts from polling services started here, and each location update
 * goes through initLastLocationData, which refreshes the widgets, resolves the address and redraws
 * the marker. mSelectIndex, mCurrentImei, mChooseDeviceInfo and the "choose_imei" preference are
 * kept in step by switchPagerItem and loadTrackerInfo, and onCreate must fill the fields later
 * steps read before initFirst builds the layout.
 */
package com.bratara.MTSafe;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bratara.MTSafe.api.HTTPRemote.CallbackListener;
import com.bratara.MTSafe.api.RemoteInfo;
import com.bratara.MTSafe.api.RestfulWCFServiceCommand;
import com.bratara.MTSafe.api.RestfulWCFServiceTracker;
import com.bratara.MTSafe.api.RestfulWCFServiceUser;
import com.bratara.MTSafe.common.AsyncAddressLoader;
import com.bratara.MTSafe.common.CommandTools;
import com.bratara.MTSafe.common.DateTools;
import com.bratara.MTSafe.common.EEP2Helper;
import com.bratara.MTSafe.common.MessageTools;
import com.bratara.MTSafe.common.SMSTool;
import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.AlarmInfoSimple;
import com.bratara.MTSafe.datastructure.CommandStateInfo;
import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.datastructure.GeofenceItem;
import com.bratara.MTSafe.datastructure.LatLngInfo;
import com.bratara.MTSafe.datastructure.LocationInfo;
import com.bratara.MTSafe.datastructure.ResultInfo;
import com.bratara.MTSafe.datastructure.TextValueObject;
import com.bratara.MTSafe.datastructure.UserInfo;
import com.bratara.MTSafe.map.Interface.IMapMonitorController;
import com.bratara.MTSafe.map.MeiMapType;
import com.bratara.MTSafe.service.AlarmInfoService;
import com.bratara.MTSafe.service.DeviceInfoService;
import com.bratara.MTSafe.service.OnlineStateService;
import com.bratara.MTSafe.service.ServiceUtils;
import com.bratara.MTSafe.update.UpdateManager;
import com.bratara.MTSafe.widgets.CircleImageView;
import com.bratara.MTSafe.widgets.DefineProgressDialog;
import com.bratara.MTSafe.widgets.HScrollView;
import com.bratara.MTSafe.widgets.LabelEditText;
import com.bratara.MTSafe.widgets.ScaleTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout holds a horizontally scrolling row of function icons arranged on an arc, status icons
 * whose taps open a short-lived tip, and the map drawer. The activity is also the click listener
 * for the drawer's own centre and zoom buttons through onClick at the end.
 */
public class MainActivity extends CommonFragmentActivity implements OnClickListener {

    private CircleImageView mIconView; // 头像ImageView
    /**
     * Built in onCreate and shared by initDeviceIcon and the icon-update branch of receiver, so
     * both photo loads use the same caching and decoding settings.
     */
    private DisplayImageOptions options;
    private int screenWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The image options, screen width, remote host and update manager are set before
        // initFirst. initFirst calls super.onCreate and then initAllComponent, which reaches
        // initDeviceIcon (reads options and RemoteInfo) and can reach checkUpdate (reads
        // mUpdateManager) before this method returns.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_photo) // URI为空时显示的图片
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .bitmapConfig(Bitmap.Config.RGB_565).build(); // 使用RGB_565解码图片

        // getYwhenCroll uses screenWidth as the radius of the arc the bottom icons sit on. It is
        // read only once, here.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();// 获取屏幕的宽

        RemoteInfo.initHost(MainActivity.this);

        mUpdateManager = new UpdateManager(this);

        this.initFirst(savedInstanceState);

        // The map-change hook cannot redraw at once because the new map has not loaded yet, so it
        // installs a load listener instead. afterChangeLanguage rebuilds every component so that
        // labels and guide images are reloaded for the new locale.
        changeListener = new MapFragmentListener() {

            @Override
            public void afterChangeMap() {
                setMapListener(new MapFragmentActivity.MapListener() {

                    @Override
                    public void onAfterLoadedMap() {
                        // mHasDrawMaker is cleared first so that reloadMapMarker takes its full
                        // redraw branch on the new map instead of updating a marker that existed
                        // only on the old one. Any failure is ignored, for example when no
                        // location has been stored yet.
                        mHasDrawMaker = false;
                        try {
                            reloadMapMarker(mLastLocationInfo);
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void afterChangeLanguage() {
                initAllComponent();
            }
        };
    }

    /**
     * True only while the first guide image is on screen. The guide's click handler uses it to
     * tell the first tap, which shows image two, from the second tap, which hides the guide.
     */
    private boolean mShowGuide = false;

    @Override
    public void onStart() {
        super.onStart();
        // From here on, receiver gets the device-data, online-state, screen and device-change
        // broadcasts listed in registerReceiver.
        this.registerReceiver();
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in registerReceiver and the SMSTool built in initAllComponent
        // are both given up here, before the base class teardown.
        unregisterReceiver(receiver);
        if (smsTool != null) {
            smsTool.release();
        }
        super.onDestroy();
    }

    private void rotateBorder() {
        // The border around the photo rotates while the selected device reports sign 100, the
        // value setTrackerOnlineState shows as online. For any other sign the border is stopped
        // and hidden.
        if (mChooseDeviceInfo.CheckOnlineStateSign() == 100) {
            Animation operatingAnim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.rotate_photo_border);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);

            // The animation is started only when none is attached. This method runs on every
            // online-state refresh, and restarting would make the rotation jump back to its start
            // each time.
            if (findViewById(R.id.iv_photo_border).getAnimation() == null) {
                findViewById(R.id.iv_photo_border).startAnimation(operatingAnim);
                findViewById(R.id.iv_photo_border).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.iv_photo_border).clearAnimation(); // 停止动画播放
            findViewById(R.id.iv_photo_border).setVisibility(View.GONE); // 隐藏边框
        }
    }

    /**
     * 0 means no drag is being tracked. The value is filled on the first ACTION_MOVE and reset on
     * ACTION_UP and in switchPagerItem.
     */
    private int mIconX = 0;// 头像触摸起始X坐标

    /* 获取底部图标Y坐标 */
    private int getYwhenCroll(int x) {
        // Treats the icon row as lying on a circle of radius screenWidth centred at the screen's
        // horizontal middle, and returns the circle's height at x, shifted so the middle maps to
        // hightestY. Example with screenWidth 1080, bottombarHeight 300 and iconWidth 100:
        // hightestY is 250. x 540 gives a 0, b 1080 and result 250. x 40 gives a 500, b 957 and
        // result 957 - 830 = 127, so icons nearer the edges get smaller values.
        int hightestY = bottombarHeight - iconWidth / 2;// 功能图标顶部的Y轴坐标
        int a = (screenWidth / 2) - x;
        int b = (int) Math.sqrt((screenWidth * screenWidth) - (a * a));
        int result = b - (screenWidth - hightestY);
        return result;
    }

    /**
     * Every bottom-bar label is read again from resources. initAllComponent calls this again after
     * a language change, so the labels follow the newly chosen locale.
     */
    private void resourceMainIconName() {
        // 主界面菜单名称加载
        ((TextView) this.findViewById(R.id.txt_call)).setText(this.getResources()
                .getString(R.string.command_call));
        ((TextView) this.findViewById(R.id.txt_monitor)).setText(this.getResources().getString(
                R.string.command_monitor));
        ((TextView) this.findViewById(R.id.txt_param)).setText(this.getResources().getString(
                R.string.setting_device_param));
        ((TextView) MainActivity.this.findViewById(R.id.txt_trip)).setText(this.getResources()
                .getString(R.string.trip_record));
        ((TextView) MainActivity.this.findViewById(R.id.txt_trackdemand)).setText(this
                .getResources().getString(R.string.command_track_now));

        ((TextView) MainActivity.this.findViewById(R.id.txt_event)).setText(this.getResources()
                .getString(R.string.command_event));
    }

    private void initFirstMainIcon() {
        /* 添加图片 */
        mIconView = (CircleImageView) MainActivity.this.findViewById(R.id.iv_my_photo);
        // A swipe on the photo changes the tracker. A leftward drag of more than 160 raw pixels
        // selects the next tracker and a rightward one the previous, both wrapping around the
        // list. Example: a drag starting at 600 and released at 400 gives 200 > 160, so
        // mSelectIndex goes up by one, and from the last index it returns to 0.
        mIconView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent motion) {
                switch (motion.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Only the first move sample is stored, so the start point stays fixed for
                        // the whole drag. A tap with no move never sets it and so never switches
                        // devices.
                        if (mIconX == 0) {
                            mIconX = (int) motion.getRawX();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mIconX != 0) {
                            if (mIconX - (int) motion.getRawX() > 160) {
                                mSelectIndex++;
                                if (mSelectIndex >= (SafeApplication.getInstance()
                                        .getAllTrackers().size())) {
                                    mSelectIndex = 0;
                                }
                                switchPagerItem();
                            } else if (((int) motion.getRawX()) - mIconX > 160) {
                                mSelectIndex--;
                                if (mSelectIndex < 0) {
                                    mSelectIndex = SafeApplication.getInstance().getAllTrackers()
                                            .size() - 1;
                                }
                                switchPagerItem();
                            }
                            mIconX = 0;
                        }
                        break;
                }
                // Returning true consumes every event, so the photo receives the whole gesture. A
                // drag shorter than 160 pixels changes nothing but still clears mIconX.
                return true;
            }
        });

        // The photo for mCurrentImei is loaded now that mIconView is bound.
        initDeviceIcon();
    }

    /* 同步设备注册密码 */
    private void synDevicePassword() {
        // 同步设备注册密码的设置，使此密码跟EEP2密码相同
        List<DeviceInfo> list = mCurrentUserInfo.Trackers;
        // One update request is sent for each tracker whose two passwords differ, carrying its
        // stored DevicePassword, and each request produces its own result toast. Nothing is sent
        // when every tracker already matches.
        for (DeviceInfo trackerInfo : list) {
            if (!trackerInfo.isDevicePasswordEqualsEEP2Password()) {
                new RestfulWCFServiceTracker().updateDevicePassword(trackerInfo.SN_IMEI_ID,
                        trackerInfo.DevicePassword, new CallbackListener() {

                            @Override
                            public void callBack(String result, boolean sucessful)
                                    throws JSONException {
                                // Each reply hides the shared progress dialog. The state flag read
                                // through Utility.getResultInfo picks the success or failure
                                // toast, and a transport failure also shows the failure toast.
                                mDefineProgressDialog.hide();
                                if (sucessful) {
                                    ResultInfo resultInfo = Utility.getResultInfo(result);
                                    if (resultInfo.state) {
                                        MessageTools.showToastTextShort(R.string.save_succeed,
                                                MainActivity.this);
                                    } else {
                                        MessageTools.showToastTextShort(R.string.save_failed,
                                                MainActivity.this);
                                    }
                                } else {
                                    MessageTools.showToastTextShort(R.string.save_failed,
                                            MainActivity.this);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Read in pixels from a dimension resource at the end of initFirst. getYwhenCroll and
     * initIconYPosition measure icon positions from it.
     */
    private int bottombarHeight; // 底部主板的高度
    /**
     * Set in nextStepLoadMainUI from the application singleton. allCompletedPass,
     * synDevicePassword and the binding dialog read it.
     */
    private UserInfo mCurrentUserInfo;
    private SettingTools mSettingTools;
    /**
     * Rebuilt on every initAllComponent. The previous instance is released before replacement, and
     * the last one is released in onDestroy.
     */
    private SMSTool smsTool;
    /**
     * Starts at 1 and becomes the home_icon dimension at the end of initFirst. The arc code that
     * reads it runs from pre-draw and scroll callbacks, which come after that.
     */
    private int iconWidth = 1;
    private ScaleTextView mTvTrackerName;
    private ImageView mImageGuide;
    private ScaleTextView mTvLastAddress;
    /**
     * getGeofenceNames walks these addresses in this order to fill the eight fence-name slots.
     */
    String[] geofenceOffsetArray = new String[] { "3180", "3181", "3182", "3183", "3184", "3185",
            "3186", "3187" };// 电子围栏参数的EEP地址

    /**
     * Builds or rebuilds the whole screen: the SMS tool, status-icon listeners, photo, labels,
     * bottom icons, scroll tracking and the first-use guide. It runs once from initFirst and again
     * from afterChangeLanguage, so every step here runs again after a language change.
     */
    private void initAllComponent() {
        if (smsTool != null) {
            smsTool.release(); // a language change builds the components again
        }
        smsTool = new SMSTool(this, new SMSTool.OnSMSListeners() {

            @Override
            public void onSucceedReceivedSMS() {
                // Both plain SMS outcomes only close the progress dialog. The reply text itself is
                // handled only in onSucceedReceivedSMSAndCallback.
                mDefineProgressDialog.hide();
            }

            @Override
            public void onFailedReceivedSMS() {
                mDefineProgressDialog.hide();
            }

            @Override
            public void onSucceedReceivedSMSAndCallback(String message, final String imei) {
                try {
                    // Parses a track-now SMS reply such as "X,now,22.5,114.0", where X is the
                    // device IMEI, giving latitude 22.5 and longitude 114.0. The reply is used
                    // only if it contains mCurrentImei. The coordinates are stored on the device
                    // named in the first field, and then the address lookup runs with a toast for
                    // imei. A short or malformed reply throws and is swallowed by the catch.
                    String msg = message.toLowerCase();

                    if (msg.toLowerCase().indexOf(mCurrentImei) >= 0) {
                        String[] result = msg.split(",");
                        if (result[1].toLowerCase().equals("now")) {
                            // 短信追踪
                            String lat = result[2];
                            String lng = result[3];
                            DeviceInfo deviceInfo = SafeApplication.getInstance().getDeviceByImei(
                                    result[0]);
                            if (deviceInfo != null) {
                                deviceInfo.LastInfo.GpsInfo.Latitude = Double.parseDouble(lat);
                                deviceInfo.LastInfo.GpsInfo.Longitude = Double.parseDouble(lng);
                                getLastLocationAddressAndDrawMarker(imei, Double.parseDouble(lat),
                                        Double.parseDouble(lng), true,
                                        mChooseDeviceInfo.LastInfo);
                            }
                        }
                    }
                } catch (Exception e) {
                    System.out.print("error from message");
                }
            }
        });
        // The four status icons share mClickListener, which opens a tip for each. The bottom
        // function icons get the same listener later, in nextStepLoadMainUI.
        findViewById(R.id.iv_battery).setOnClickListener(mClickListener);
        findViewById(R.id.iv_online_status).setOnClickListener(mClickListener);
        findViewById(R.id.iv_gsm_signal).setOnClickListener(mClickListener);
        findViewById(R.id.iv_gps_siganl).setOnClickListener(mClickListener);

        this.initFirstMainIcon();
        this.resourceMainIconName();
        this.initFunctionIcon(); // 底部图标加载

        HScrollView hScrollView = (HScrollView) findViewById(R.id.hsv_main);
        // Every horizontal scroll of the icon row posts the new left offset l to myHandler. The
        // handler runs initIconYPosition with that offset, so the icons slide along the arc as the
        // row moves.
        hScrollView.setOnScrollListener(new HScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = l;
                myHandler.sendMessage(msg);
            }
        });
        this.mImageGuide = (ImageView) this.findViewById(R.id.img_guide);
        this.mSettingTools = new SettingTools(this.getBaseContext());
        final boolean firstUse = this.mSettingTools.getBooleanShared("first_use");
        // The default index is 0 for a zh-CN locale and 1 otherwise. A saved "SystemLanguage"
        // value overrides it, and index 1 selects the English guide images below.
        int defaultLanguageIndex = Utility.getLocaleLanguage().equals("zh-CN") ? 0 : 1;
        final int languageIndex = this.mSettingTools.getIntSharedWithDefault(
                "SystemLanguage", defaultLanguageIndex);

        // On first use, guide image one is shown and nextStepLoadMainUI waits for the first guide
        // tap, so until then the function icons and map button have no listeners. On later
        // launches the main UI loads at once.
        if (firstUse) {
            this.mImageGuide.setVisibility(View.VISIBLE);
            this.mShowGuide = true;
            if (languageIndex == 1) {
                this.mImageGuide.setBackgroundDrawable(new BitmapDrawable(Utility.decodeResource(
                        this.getResources(), R.drawable.home_guide_01_en)));
            } else {
                this.mImageGuide.setBackgroundDrawable(new BitmapDrawable(Utility.decodeResource(
                        this.getResources(), R.drawable.home_guide_01)));
            }
        } else {
            nextStepLoadMainUI();
        }

        this.mImageGuide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The guide takes two taps. The first swaps in image two and loads the main UI
                // behind it; the second hides the guide and stores first_use false so later
                // launches skip it.
                if (mShowGuide) {
                    mShowGuide = false;

                    if (languageIndex == 1) {
                        mImageGuide.setBackgroundDrawable(new BitmapDrawable(Utility.decodeResource(
                                MainActivity.this.getResources(), R.drawable.home_guide_02_en)));
                    } else {
                        mImageGuide.setBackgroundDrawable(new BitmapDrawable(Utility.decodeResource(
                                MainActivity.this.getResources(), R.drawable.home_guide_02)));
                    }
                    nextStepLoadMainUI();
                } else {
                    mImageGuide.setVisibility(View.GONE);
                    mSettingTools.setBooleanShared("first_use", false);
                }
            }
        });
    }

    /**
     * One Timer serves every tip. Each call to setTipVisibility(true) schedules its own task, and
     * showTipsInterval lets only the task of the latest showing hide the tip.
     */
    private Timer mShowTipsTimer = new Timer();
    private long showTipsInterval;

    public void setTipVisibility(boolean isShow) {
        findViewById(R.id.txt_tips).setVisibility(isShow ? View.VISIBLE : View.GONE);

        // The task fires 3000 ms after scheduling and hides the tip only if at least 2900 ms have
        // passed since the latest showing. Example: the tip is shown at 0 and again at 1000. The
        // first task runs at 3000, sees 2000 and does nothing; the second runs at 4000, sees 3000
        // and hides it. Hiding goes through tipsHandler because the task runs on the Timer thread.
        if (isShow) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    long timeNow = DateTools.getNow().getTime();
                    long timeDistance = timeNow - showTipsInterval;

                    if (timeDistance >= 2900) {
                        tipsHandler.sendEmptyMessage(0);
                    }
                }
            };

            showTipsInterval = DateTools.getNow().getTime();
            mShowTipsTimer.schedule(task, 3 * 1000);
        }
    }

    /**
     * Wires the bottom function icons and the map drawer, then loads the user's trackers through
     * allCompletedPass. It runs only once the guide no longer blocks the screen.
     */
    private void nextStepLoadMainUI() {
        findViewById(R.id.lv_function_ico1).setOnClickListener(mClickListener);
        findViewById(R.id.lv_function_ico2).setOnClickListener(mClickListener);
        findViewById(R.id.lv_function_ico3).setOnClickListener(mClickListener);
        findViewById(R.id.lv_function_ico4).setOnClickListener(mClickListener);
        findViewById(R.id.lv_function_ico6).setOnClickListener(mClickListener);
        findViewById(R.id.lv_function_ico7).setOnClickListener(mClickListener);

        // The arc layout needs real child positions, so it waits for the first pre-draw.
        // mIsInitedComponent makes this a one-time placement at offset 0; later positions come
        // from scroll events. Returning true lets every draw go ahead.
        findViewById(R.id.lv_function_ico6).getViewTreeObserver()
                .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        if (mIsInitedComponent == false) {
                            initIconYPosition(0);
                            mIsInitedComponent = true;
                        }
                        return true;
                    }
                });

        // The map button hides any open status tip, then opens or closes the drawer depending on
        // its current state.
        findViewById(R.id.btn_showmap).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setTipVisibility(false);
                if (sdMap.isOpened()) {
                    sdMap.animateClose();
                } else {
                    sdMap.animateOpen();
                }
            }
        });

        findViewById(R.id.common_layout).setBackgroundDrawable(
                new BitmapDrawable(Utility.decodeResource(this.getResources(),
                        R.drawable.main_bg)));

        // The binding prompt, device checks and password sync below all read this user object.
        this.mCurrentUserInfo = SafeApplication.getInstance().getCurrentUserInfo();

        synDevicePassword();

        mTvTrackerName = (ScaleTextView) MainActivity.this.findViewById(R.id.txt_name);
        mTvLastAddress = (ScaleTextView) MainActivity.this.findViewById(R.id.txt_address);
        // A long press copies the address text to the clipboard through the older
        // android.text.ClipboardManager API and confirms with a toast. Returning true keeps the
        // press from also counting as a click.
        mTvLastAddress.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
            	ClipboardManager cm=(ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    	        cm.setText(mTvLastAddress.getText());
    	        MessageTools.showToastTextShort(R.string.succeed_copy_to_clipboard, v.getContext());
                return true;
            }
        });

        mTvVoltageLeft = (ScaleTextView) MainActivity.this.findViewById(R.id.txt_battery);

        mTvLastGpsTime = (ScaleTextView) MainActivity.this.findViewById(R.id.txt_gpstime);
        mTvReceivedTime = (ScaleTextView) MainActivity.this.findViewById(R.id.txt_receivedtime);

        // One progress dialog is shared by every request started from this screen, and each
        // callback hides it.
        mDefineProgressDialog = new DefineProgressDialog(this);

        // 多设备选择按钮
        mBtnPre = (ImageView) MainActivity.this.findViewById(R.id.btn_pre);
        mBtnNext = (ImageView) MainActivity.this.findViewById(R.id.btn_next);

        sdMap = (SlidingDrawer) this.findViewById(R.id.vehicle_dashboard_sd_map);
        sdMap.findViewById(R.id.iv_go_center).setOnClickListener(this);
        sdMap.findViewById(R.id.iv_zoom_in).setOnClickListener(this);
        sdMap.findViewById(R.id.iv_zoom_out).setOnClickListener(this);
        // When the drawer opens, the marker is drawn only if the controller is valid, nothing is
        // drawn yet, a location is known and the IMEI drawn last differs from the current one. An
        // invalid controller shows a toast instead.
        sdMap.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

            @Override
            public void onDrawerOpened() {
                if (getMapMonitorController().isValid()) {
                    if (!mHasDrawMaker) {
                        if (mLastLocationInfo != null && !mDrawImei.equals(mCurrentImei)) {
                            try {
                                reloadMapMarker(mLastLocationInfo);
                                mHasDrawMaker = true;
                            } catch (Exception e) {
                            }
                        }
                    }
                } else {
                    MessageTools.showToastTextShort(getResources().getString(
                            R.string.app_no_google_service_tip), getBaseContext());
                }
            }
        });

        sdMap.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

            @Override
            public void onDrawerClosed() {
                // Closing clears the flag so that the next draw rebuilds the marker instead of
                // updating it in place.
                mHasDrawMaker = false;
            }
        });

        // allCompletedPass selects the device and starts polling, and the update check follows.
        this.allCompletedPass();
        this.checkUpdate();
    }

    private void doLoginFirst() {
        String userName = mSettingTools.getStringShared("login_username");
        String userPassword = mSettingTools.getStringShared("login_password");

        RestfulWCFServiceUser userService = new RestfulWCFServiceUser();
        mDefineProgressDialog.show();
        userService.login(userName, userPassword, new CallbackListener() {

            @Override
            public void callBack(String result, boolean sucessful) throws JSONException {
                mDefineProgressDialog.hide();
                if (!sucessful) {
                    MessageTools.showToastTextShort(R.string.account_or_password_wrong,
                            MainActivity.this.getBaseContext());
                } else {
                    JSONObject jsonObject = new JSONObject(result);
                    Boolean state = (Boolean) jsonObject.get("state");
                    if (!state) {
                        MessageTools.showToastTextShort(R.string.account_or_password_wrong,
                                MainActivity.this.getBaseContext());
                        mSettingTools.setBooleanShared("auto_login", false);
                        SafeApplication.getInstance().backToLogin(MainActivity.this);
                    } else {
                        String filterValue = Utility.filterDateTimeFormatFromAspnet(jsonObject
                                .get("value").toString());
                        UserInfo userInfoFromServer = Utility.getCommonGson().fromJson(filterValue,
                                UserInfo.class);
                        SafeApplication.getInstance().setCurrentUserInfo(userInfoFromServer);
                        mCurrentUserInfo = userInfoFromServer;
                        mSettingTools.setIntShared("safe_userid", userInfoFromServer.UserID);
                        allCompletedPass();
                    }
                }
            }
        });
    }

    private UpdateManager mUpdateManager;

    /**
     * Both flags are passed as false and the callback is empty, so any outcome is left to
     * UpdateManager itself.
     */
    private void checkUpdate() {
        mUpdateManager.doUpdate(false, false, new UpdateManager.UpdateCallbackListener() {

            @Override
            public void callBack(String result, boolean sucessful) throws JSONException {

            }
        }); // 检查更新
    }

    /**
     * Request code for the QR scanner opened from the add-device dialog; onActivityResult matches
     * replies on it.
     */
    private static final int SCANNIN_GREQUEST_CODE = 1;

    private void initFirst(Bundle savedInstanceState) {
        // super.onCreate and setContentView run here rather than at the top of onCreate, so every
        // findViewById below and in initAllComponent runs after the layout exists.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((ImageView) this.findViewById(R.id.iv_photo_border)).setImageBitmap(
                Utility.decodeResource(this.getResources(), R.drawable.home_photo_border));

        tvAlarm = (ScaleTextView) this.findViewById(R.id.txt_alarm);
        tvAlarm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the alarm label opens the event detail for the selected device's last
                // alarm. The fields are copied into AlarmInfoSimple before Alarm is reset to 0, so
                // the detail screen still gets the original code while the label is hidden here.
                AlarmInfoSimple alarmInfo = new AlarmInfoSimple();
                alarmInfo.DeviceName = mChooseDeviceInfo.DeviceName;
                alarmInfo.GpsTime = mChooseDeviceInfo.LastInfo.LastAlarmTime;
                alarmInfo.Latitude = mChooseDeviceInfo.LastInfo.LastAlarmLatitude;
                alarmInfo.Longitude = mChooseDeviceInfo.LastInfo.LastAlarmLongitude;

                alarmInfo.Code = mChooseDeviceInfo.LastInfo.DeviceState.Alarm;
                alarmInfo.Imei = mChooseDeviceInfo.SN_IMEI_ID;
                alarmInfo.GeoIndex = mChooseDeviceInfo.LastInfo.DeviceState.AlarmGeofenceIndex;

                mChooseDeviceInfo.LastInfo.DeviceState.Alarm = 0;
                tvAlarm.setVisibility(View.GONE);

                Intent intent = new Intent(MainActivity.this, EventDetailActivity.class);
                intent.putExtra("needLoad", true);
                intent.putExtra("alarmInfo", alarmInfo);
                startActivity(intent);

                try {
                    // The marker is redrawn from LastInfo now that its Alarm is 0.
                    reloadMapMarker(mChooseDeviceInfo.LastInfo);// 刷新地图
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The monitor map fragment is set up before the components that draw on it.
        this.initFragment(MeiMapType.TYPE_CONTROLLER_MONITOR);
        this.initAllComponent();

        // These dimensions are read last, after initAllComponent. Only the arc code uses them, and
        // it runs later from pre-draw and scroll callbacks.
        bottombarHeight = (int) this.getResources().getDimension(R.dimen.bottom_bar_height);
        margin = (int) this.getResources().getDimension(R.dimen.main_function_icon_margin);
        iconWidth = (int) this.getResources().getDimension(R.dimen.home_icon);
    }

    /**
     * Left margin in pixels for every bottom icon; the last icon also gets it on its right side.
     */
    private int margin;

    /**
     * Places each bottom icon vertically for a horizontal scroll offset. The icon centre is its
     * left plus iconWidth/2 minus offsetX, and getYwhenCroll turns that into a height. The height
     * becomes a top margin measured down from the bar top, plus 20 dp converted with the display
     * density. With the numbers from getYwhenCroll, the middle icon gets 300 - 250 - 50 = 0 plus
     * 20 dp, and an icon centred at 40 gets 300 - 127 - 50 = 123 plus 20 dp.
     */
    private void initIconYPosition(int offsetX) {
        LinearLayout linearLayoutMain = (LinearLayout) findViewById(R.id.ly_icon_main);
        for (int j = 0; j < linearLayoutMain.getChildCount(); j++) {
            LinearLayout linearLayout = (LinearLayout) linearLayoutMain.getChildAt(j);
            float x1 = linearLayout.getLeft();
            int newY = getYwhenCroll((int) x1 - offsetX + iconWidth / 2);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) linearLayout
                    .getLayoutParams();
            newY = bottombarHeight - newY - iconWidth / 2;
            float scale = getResources().getDisplayMetrics().density;
            newY += 20.0f * scale;
            // Only the last child gets a right margin, so the scroll content ends with the same
            // gap it starts with.
            if (linearLayoutMain.getChildCount() - 1 == j) {
                lp.setMargins(margin, newY, margin, 0);
            } else {
                lp.setMargins(margin, newY, 0, 0);
            }

            linearLayout.setLayoutParams(lp);
        }
    }

    private Dialog mBindAccountDialog;

    /**
     * Builds a new dialog on each call, fills the IMEI/account field with the given account and
     * wires the confirm button and both ignore controls to dialogClicker.
     */
    private void showBindSimpleAccountDialog(String userAccount) {
        mBindAccountDialog = new Dialog(this, R.style.activity_translucent);
        mBindAccountDialog.setContentView(R.layout.activity_bind_account);
        // ADJUST_RESIZE lets the soft keyboard shrink the dialog window instead of covering its
        // fields.
        mBindAccountDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mBindAccountDialog.findViewById(R.id.btn_bindaccount_ignore).setOnClickListener(
                dialogClicker);
        mBindAccountDialog.findViewById(R.id.btn_bindaccount_confirm).setOnClickListener(
                dialogClicker);
        mBindAccountDialog.findViewById(R.id.im_bindaccount_ignore)
                .setOnClickListener(dialogClicker);

        // 设置IMEI或者账号
        EditText ed_imei = (EditText) mBindAccountDialog.findViewById(R.id.ed_bindaccount_imei);
        ed_imei.setText(userAccount);

        mBindAccountDialog.show();
    }

    /* 全部完成后 */
    private boolean mHasInit = false;

    /**
     * Runs once the user and layout are ready. With no trackers it opens the add-device dialog;
     * otherwise it restores the selected device, starts polling and asks for firmware updates.
     */
    private void allCompletedPass() {
        // 对于没有绑定账号的账号，只自动弹出一次绑定对话框
        if (mCurrentUserInfo.User_Second_Account.equals("")
                && mCurrentUserInfo.checkHasDevice() == true) {
            // mHasInit becomes true after the first automatic binding prompt, so the prompt
            // appears at most once per activity instance even if this method runs again.
            if (mHasInit == false) {
                showBindSimpleAccountDialog(mCurrentUserInfo.Account);
            }
            mHasInit = true;
        }

        if (!mCurrentUserInfo.checkHasDevice()) {
            this.showAddDeviceDialog();
        } else {
            // All three steps share one try, so an exception in loadTrackerCommonInfo also skips
            // starting the services and the OTA check.
            try {
                this.loadTrackerCommonInfo();
                this.initAllServices();
                this.checkIfNeedOTA();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores which tracker is shown. The saved "choose_imei" preference picks the device and
     * index, and with no saved value the first tracker is used. If the lookup leaves
     * mChooseDeviceInfo null, the first tracker is chosen and saved back. The previous and next
     * buttons appear only for multiple devices. switchPagerItem at the end needs mSelectIndex to
     * be a valid index into Trackers.
     */
    private void loadTrackerCommonInfo() throws Exception {
        final UserInfo userInfo = SafeApplication.getInstance().getCurrentUserInfo();
        if (userInfo != null) {
            if (userInfo.checkMulitDevices()) {
                mBtnPre.setVisibility(View.VISIBLE);
                mBtnNext.setVisibility(View.VISIBLE);
            } else {
                mBtnPre.setVisibility(View.GONE);
                mBtnNext.setVisibility(View.GONE);
            }

            mCurrentImei = mSettingTools.getStringSharedWithDefault("choose_imei", "");
            if (mCurrentImei.equals("")) {
                // 没有保存当前的设备，所以取第一个
                if (userInfo.Trackers.size() > 0) {
                    mChooseDeviceInfo = userInfo.Trackers.get(0);
                    mSelectIndex = 0;
                }
            } else {
                mChooseDeviceInfo = userInfo.getDeviceInfoByImei(mCurrentImei);
                mSelectIndex = userInfo.getDeviceInfoIndexByImei(mCurrentImei);
            }

            if (mCurrentUserInfo.checkHasDevice()) {
                if (mChooseDeviceInfo == null) {
                    if (userInfo.Trackers.size() > 0) {
                        mChooseDeviceInfo = userInfo.Trackers.get(0);
                        mSelectIndex = 0;
                    }
                    mCurrentImei = mChooseDeviceInfo.SN_IMEI_ID;
                    mSettingTools.setStringShared("choose_imei", mCurrentImei);
                }
            }

            // 前一个
            mBtnPre.setOnClickListener(new OnClickListener() {

                // Example with three trackers: from index 0 the previous button gives -1, which
                // wraps to 2.
                @Override
                public void onClick(View v) {
                    mSelectIndex--;
                    if (mSelectIndex < 0) {
                        mSelectIndex = userInfo.Trackers.size() - 1;
                    }
                    switchPagerItem();
                }
            });

            // 后一个
            mBtnNext.setOnClickListener(new OnClickListener() {

                // Example with three trackers: from index 2 the next button gives 3, which wraps
                // to 0.
                @Override
                public void onClick(View v) {
                    mSelectIndex++;
                    if (mSelectIndex >= userInfo.Trackers.size()) {
                        mSelectIndex = 0;
                    }
                    switchPagerItem();
                }
            });
        }

        this.switchPagerItem();
    }

    private RestfulWCFServiceCommand mCommandService = new RestfulWCFServiceCommand();
    private RestfulWCFServiceTracker mTrackerService = new RestfulWCFServiceTracker();

    private void checkIfNeedOTA() throws Exception {
        // 获取固件升级信息
        List<DeviceInfo> trackers = SafeApplication.getInstance().getAllTrackers();
        // All tracker IMEIs go out in one request. The reply is a list of Key/Value pairs. Each
        // Key is matched against the trackers' IMEIs, and its Value is stored as that device's
        // NewFirmWareVersion. Keys with no matching tracker are skipped, and on failure nothing
        // changes.
        String[] imeis = new String[trackers.size()];
        int i = 0;
        for (DeviceInfo deviceInfo : trackers) {
            imeis[i++] = deviceInfo.SN_IMEI_ID;
        }

        mCommandService.getOTAMostFitFiles(imeis, new CallbackListener() {

            @Override
            public void callBack(String result, boolean sucessful) throws JSONException {
                if (sucessful) {
                    List<TextValueObject> recordList = Utility.getCommonGson().fromJson(result,
                            new TypeToken<List<TextValueObject>>() {
                            }.getType());

                    List<DeviceInfo> deviceInfos = SafeApplication.getInstance().getAllTrackers();
                    for (TextValueObject textValueObject : recordList) {
                        String key = textValueObject.Key;
                        for (DeviceInfo deviceInfo : deviceInfos) {
                            if (key.equals(deviceInfo.SN_IMEI_ID)) {
                                deviceInfo.NewFirmWareVersion = textValueObject.Value;
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * switchPagerItem indexes the current user's Trackers with it directly, so it must stay within
     * 0 to size-1. The wrap-around in the swipe and button handlers keeps it there.
     */
    private int mSelectIndex = 0;
    private ImageView mBtnPre;
    private ImageView mBtnNext;
    /**
     * Kept equal to mChooseDeviceInfo.SN_IMEI_ID and to the "choose_imei" preference by
     * loadTrackerInfo and initLastLocationData. The receiver filters incoming updates by it.
     */
    private String mCurrentImei = "";
    private DeviceInfo mChooseDeviceInfo = null;
    /**
     * When this device's next location arrives while it is still selected, initLastLocationData
     * opens the map. The value is then cleared so this happens only once per request.
     */
    private String trackNowImei = "";
    /**
     * Set whenever reloadMapMarker draws a marker from scratch. The drawer listener compares it
     * with mCurrentImei to decide whether a redraw is needed.
     */
    private String mDrawImei = "";

    /**
     * Drag state and the drawn-marker flag are cleared so the next map draw starts fresh.
     * loadTrackerInfo then updates the name, preference, data and photo, and setTrackerOnlineState
     * updates the online widgets.
     */
    private void switchPagerItem() {
        mIconX = 0;
        mHasDrawMaker = false;
        final UserInfo userInfo = SafeApplication.getInstance().getCurrentUserInfo();
        mChooseDeviceInfo = userInfo.Trackers.get(mSelectIndex);
        this.loadTrackerInfo();
        this.setTrackerOnlineState();
    }

    /**
     * Any icon bytes stored on the device appear at once. ImageLoader then fetches the server
     * image for this IMEI and icon name with the shared options, replacing the shown image on
     * success. A failed load or a null bitmap falls back to default_photo, as does an unknown
     * IMEI.
     */
    private void initDeviceIcon() {
        DeviceInfo deviceInfo = SafeApplication.getInstance().getDeviceByImei(mCurrentImei);
        if (deviceInfo != null) {
            if (deviceInfo.DeviceIconCompass != null) {
                mIconView.setImageBitmap(Utility.bytes2Bimap(deviceInfo.DeviceIconCompass));
            }

            String url = "http://" + RemoteInfo.mServiceUri + ":"
                    + RemoteInfo.mServierPort + "/Tracker/GetIconToImage/" + deviceInfo.SN_IMEI_ID; // 访问的服务器地址
            url = (url + "?name=" + deviceInfo.DeviceIconName);

            ImageLoader.getInstance().displayImage(url, mIconView, options,
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            MainActivity.this.mIconView.setImageDrawable(MainActivity.this
                                    .getResources().getDrawable(R.drawable.default_photo));
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            if (bitmap == null) {
                                MainActivity.this.mIconView.setImageDrawable(MainActivity.this
                                        .getResources().getDrawable(R.drawable.default_photo));
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
        } else {
            mIconView.setImageDrawable(this.getResources().getDrawable(R.drawable.default_photo));
        }
    }

    /* 设备信息载入 */
    private void loadTrackerInfo() {
        // With a selected device, its name, IMEI and preference are updated and its LastInfo goes
        // through initLastLocationData, whose errors are printed and ignored. Without one, the
        // time, battery and address fields show placeholders and the alarm label is hidden. In
        // both cases the photo is reloaded afterwards.
        if (mChooseDeviceInfo != null) {
            mTvTrackerName.setText(mChooseDeviceInfo.DeviceName);
            mCurrentImei = mChooseDeviceInfo.SN_IMEI_ID;
            mSettingTools.setStringShared("choose_imei", mCurrentImei);
            try {
                this.initLastLocationData(mChooseDeviceInfo.LastInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.mTvLastGpsTime.setText("-------------");
            this.mTvReceivedTime.setText("-------------");
            tvAlarm.setVisibility(View.INVISIBLE);
            mTvVoltageLeft.setText(this.getResources().getString(R.string.remaining_power) + ":0%");
            mTvLastAddress.setText(this.getResources().getString(R.string.address_unkown));
        }

        this.initDeviceIcon();
    }

    /* 初始化所有服务和监听 */
    private void initAllServices() {
        // Main polling starts first. The alarm poller runs only when the "received_message"
        // setting, which defaults to true, is on.
        this.switchMainServices(true);

        // 消息接收开关
        boolean receivedMessage = mSettingTools.getBooleanSharedWithDefault(
                "received_message", true);
        if (receivedMessage) {
            // Any alarm poller is stopped before being started again with
            // AlarmInfoService.INTERVAL, so each call begins from a stopped state; this runs at
            // startup and again after a device is added.
            ServiceUtils.stopPollingService(this, AlarmInfoService.class,
                    "com.bratara.MTSafe.action.SEND_ALARM");
            ServiceUtils.startPollingService(this, AlarmInfoService.INTERVAL, AlarmInfoService.class,
                    "com.bratara.MTSafe.action.SEND_ALARM");
        }
    }

    /* 更新地图标记 */
    private void reloadMapMarker(LocationInfo locationInfo) throws Exception {
        // Acts only when a controller exists and reports a valid map. With no GpsInfo in
        // mLastLocationInfo, every vehicle is removed. If a marker is already drawn and the
        // location belongs to mCurrentImei, the marker is moved in place. Otherwise the map is
        // cleared, this location is shown with showOneVehicleOnMap(true, 15), and mDrawImei and
        // mHasDrawMaker record it.
        if (this.getMapMonitorController() != null && this.getMapMonitorController().isValidMap()) {
            if (mLastLocationInfo.GpsInfo == null) {
                this.getMapMonitorController().removeAllVehicles();
            } else {
                if (mHasDrawMaker && mCurrentImei.equals(locationInfo.SN_IMEI_ID)) {
                    this.getMapMonitorController().updateVehicle(locationInfo);
                } else {
                    this.getMapMonitorController().removeAllVehicles();

                    mDrawImei = locationInfo.SN_IMEI_ID;
                    this.getMapMonitorController().showOneVehicleOnMap(locationInfo, true, 15);
                    mHasDrawMaker = true;
                }
            }
        }
    }

    /* 设备在线离线状态更新 */
    private void reloadOnlineState(Map<String, Boolean> onlieStateListe) throws JSONException {
        // A device's CheckOnline is set only when the map holds its IMEI and the device already
        // has last data, so devices that have never reported keep their state. The online widgets
        // and the open tip are then refreshed.
        List<DeviceInfo> devices = SafeApplication.getInstance().getAllTrackers();
        for (DeviceInfo deviceInfo : devices) {
            if (onlieStateListe.containsKey(deviceInfo.SN_IMEI_ID)) {
                // 只有当设备已经有过数据才会读取
                if (deviceInfo.CheckHasLastData()) {
                    deviceInfo.LastInfo.DeviceState.CheckOnline = onlieStateListe
                            .get(deviceInfo.SN_IMEI_ID);
                }
            }
        }

        this.setTrackerOnlineState();
        // 在线状态更新后刷新界面上部设备信息
        this.refreshStatusTips();
    }

    /* 设置在线状态效果 */
    private void setTrackerOnlineState() {
        // The sign comes from the device found by mCurrentImei. 100 shows the online icon and
        // text, 1 shows the sleep icon with the offline text, and any other value shows the
        // offline icon and text. rotateBorder then follows mChooseDeviceInfo's sign.
        int online = SafeApplication.getInstance().getDeviceByImei(mCurrentImei)
                .CheckOnlineStateSign();

        if (online == 100) {
            ((ImageView) this.findViewById(R.id.iv_online_status))
                    .setImageBitmap(Utility.decodeResource(this.getResources(),
                            R.drawable.home_online));
            ((TextView) this.findViewById(R.id.txt_online_status)).setText(this.getResources()
                    .getString(R.string.response_state_online));
        } else if (online == 1) {// 休眠状态
            ((TextView) this.findViewById(R.id.txt_online_status)).setText(this.getResources()
                    .getString(R.string.response_state_offline));
            ((ImageView) this.findViewById(R.id.iv_online_status))
                    .setImageBitmap(Utility.decodeResource(this.getResources(),
                            R.drawable.home_zzz_480));
        } else {
            ((TextView) this.findViewById(R.id.txt_online_status)).setText(this.getResources()
                    .getString(R.string.response_state_offline));
            ((ImageView) this.findViewById(R.id.iv_online_status))
                    .setImageBitmap(Utility.decodeResource(this.getResources(),
                            R.drawable.home_offline));
        }

        rotateBorder();
    }

    /* 主服务开关 */
    private void switchMainServices(boolean sw) {
        // When switched on, DeviceInfoService polls at the "search_interval" setting (default 10)
        // and OnlineStateService at its own INTERVAL, each with the action this activity's
        // receiver listens for. When switched off, both stop. The receiver passes false on
        // screen-off and true on screen-on.
        if (sw) {
            int interval = mSettingTools.getIntSharedWithDefault("search_interval",
                    10);
            ServiceUtils.startPollingService(this, interval, DeviceInfoService.class,
                    "com.bratara.MTSafe.action.SEND_LASTINFO");
            ServiceUtils.startPollingService(this, OnlineStateService.INTERVAL, OnlineStateService.class,
                    "com.bratara.MTSafe.action.SEND_ONLINESTATE");
        } else {
            ServiceUtils.stopPollingService(this, DeviceInfoService.class,
                    "com.bratara.MTSafe.action.SEND_LASTINFO");
            ServiceUtils.stopPollingService(this, OnlineStateService.class,
                    "com.bratara.MTSafe.action.SEND_ONLINESTATE");
        }
    }

    private int getIndexByImei(String imei) {
        List<DeviceInfo> devices = SafeApplication.getInstance().getAllTrackers();
        for (int i = 0; i < devices.size(); i++) {
            if (imei.equals(devices.get(i).SN_IMEI_ID)) {
                return i;
            }
        }

        return 0;
    }

    private void registerReceiver() {
        // 广播接收
        IntentFilter filter = new IntentFilter();
        // The custom actions carry last-location maps, online-state maps, name changes, tracker
        // removal and addition, icon updates and alarm cancels. Screen on and off let polling
        // pause while the screen is dark.
        filter.addAction("com.bratara.MTSafe.action.SEND_LASTINFO");
        filter.addAction("com.bratara.MTSafe.action.SEND_ONLINESTATE");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("com.bratara.MTSafe.action.editdevicename");
        filter.addAction("com.meitraci.MTSafe.action.RemoveTracker");
        filter.addAction("com.meitraci.MTSafe.action.AddTracker");
        filter.addAction(DeviceInfoActivity.UPDATE_ICON_ACTION);
        filter.addAction("com.meiligao.mtsafe.cancelalarm");
        // From API 33 the overload taking RECEIVER_NOT_EXPORTED is used, so the app's own
        // broadcasts arrive but other apps cannot send to this receiver. System screen on and off
        // broadcasts are still delivered.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /* 狀態顯示欄目 */
    private void refreshStatusTips() {
        // Rewrites the open tip from fresh data, chosen by mTipsIndex: 0 battery, 1 online state,
        // 2 GSM signal, 3 GPS validity. Here sign 0 reads as offline, 100 as online and any other
        // value as sleep.
        TextView textView = (TextView) findViewById(R.id.txt_tips);
        int signalGsm = mChooseDeviceInfo.LastInfo.GSMSignal;

        String deviceStateTxt;
        if (mChooseDeviceInfo.CheckOnlineStateSign() == 0) {
            deviceStateTxt = getResources().getString(R.string.response_state_offline);
        } else if (mChooseDeviceInfo.CheckOnlineStateSign() == 100) {
            deviceStateTxt = getResources().getString(R.string.response_state_online);
        } else {
            deviceStateTxt = getResources().getString(R.string.response_state_sleep);
        }

        if (mTipsIndex == 0) {
            textView.setText(getString(R.string.remaining_power)
                    + ":"
                    + mChooseDeviceInfo.LastInfo.getVoltagePercentageDetail()
                    + "%");
        } else if (mTipsIndex == 1) {
            textView.setText(getString(R.string.device_status) + ":" + deviceStateTxt);
        } else if (mTipsIndex == 2) {
            textView.setText(getString(R.string.gsm_signal) + ":" + signalGsm);
        } else if (mTipsIndex == 3) {
            textView.setText(getString(R.string.gps_valid)
                    + ":"
                    + (mChooseDeviceInfo.LastInfo.GpsInfo.GPSValid ? getResources().getString(
                            R.string.valid) : getResources().getString(R.string.invalid)));
        }
    }

    /**
     * 95 or more shows the full image and 90 to 94 the 90 image. The steps from 80 down to 10
     * match only those exact values, so any other value, such as 85 or 5, takes the last branch
     * and shows the empty image.
     */
    private void loadBattaryValue(int percentage) {
        int resourceId;
        if (percentage >= 95) {
            resourceId = R.drawable.home_battery_480_100;
        } else if (percentage >= 90) {
            resourceId = R.drawable.home_battery_480_90;
        } else if (percentage == 80) {
            resourceId = R.drawable.home_battery_480_80;
        } else if (percentage == 70) {
            resourceId = R.drawable.home_battery_480_70;
        } else if (percentage == 60) {
            resourceId = R.drawable.home_battery_480_60;
        } else if (percentage == 50) {
            resourceId = R.drawable.home_battery_480_50;
        } else if (percentage == 40) {
            resourceId = R.drawable.home_battery_480_40;
        } else if (percentage == 30) {
            resourceId = R.drawable.home_battery_480_30;
        } else if (percentage == 20) {
            resourceId = R.drawable.home_battery_480_20;
        } else if (percentage == 10) {
            resourceId = R.drawable.home_battery_480_10;
        } else {
            resourceId = R.drawable.home_battery_480_0;
        }

        ((ImageView) findViewById(R.id.iv_battery)).setImageBitmap(Utility.decodeResource(
                this.getResources(), resourceId));
    }

    /**
     * Five bar images: 25 and up gives four bars, 18 to 24 three, 12 to 17 two, 6 to 11 one, and
     * below 6 none. Example: 20 shows three bars.
     */
    private void loadGsmValue(int signalGsm) {
        int gsmResourceId;
        if (signalGsm >= 25) {
            gsmResourceId = R.drawable.home_signal_480_4;
        } else if (signalGsm < 25 && signalGsm >= 18) {
            gsmResourceId = R.drawable.home_signal_480_3;
        } else if (signalGsm < 18 && signalGsm >= 12) {
            gsmResourceId = R.drawable.home_signal_480_2;
        } else if (signalGsm < 12 && signalGsm >= 6) {
            gsmResourceId = R.drawable.home_signal_480_1;
        } else {
            gsmResourceId = R.drawable.home_signal_480_0;
        }

        ((ImageView) findViewById(R.id.iv_gsm_signal)).setImageBitmap(Utility.decodeResource(
                this.getResources(), gsmResourceId));
    }

    /**
     * Defaults come from string resources. For each address in geofenceOffsetArray, in order, the
     * first EEP parameter with that address is decoded as a polygon geofence, and a non-empty Name
     * replaces the default. The slot index advances only when an address is found, and a decode
     * failure keeps the default but still advances. With no selected device, all defaults are
     * returned.
     */
    private String[] getGeofenceNames() {
        String[] names = new String[] { getString(R.string.command_fence_1),
                getString(R.string.command_fence_2), getString(R.string.command_fence_3),
                getString(R.string.command_fence_4), getString(R.string.command_fence_5),
                getString(R.string.command_fence_6), getString(R.string.command_fence_7),
                getString(R.string.command_fence_8) };

        if (mChooseDeviceInfo != null) {
            int len = mChooseDeviceInfo.EEPParams.size();
            int index = 0;
            for (String id : geofenceOffsetArray) {
                for (int i = 0; i < len; i++) {
                    if (mChooseDeviceInfo.EEPParams.get(i).EEPAddress.equals(id)) {
                        try {
                            GeofenceItem geofenceItem = EEP2Helper
                                    .hexStringToPolygonGeofence(mChooseDeviceInfo.EEPParams.get(i).EEPParamValue);
                            if (!geofenceItem.Name.equals("")) {
                                names[index] = geofenceItem.Name;
                            }
                        } catch (Exception ex) {

                        }
                        index++;
                        break;
                    }
                }
            }
        }

        return names;
    }

    /**
     * Pins the selection to mChooseDeviceInfo through the preference, mCurrentImei and
     * mLastLocationInfo. If the device has data, it handles a pending track-now, refreshes the
     * tip, starts the address lookup and marker draw, and sets the GPS, battery, GSM, alarm and
     * time widgets. With no data, placeholders are shown. The online widgets are updated in every
     * case.
     */
    private void initLastLocationData(LocationInfo locationInfo) throws Exception {
        if (mChooseDeviceInfo != null) {
            mSettingTools.setStringShared("choose_imei", mChooseDeviceInfo.SN_IMEI_ID);
            mCurrentImei = mChooseDeviceInfo.SN_IMEI_ID;
            mLastLocationInfo = locationInfo;

            if (mChooseDeviceInfo.CheckHasLastData()) {
                // A pending track-now is cleared as soon as data for that IMEI arrives. The map
                // opens only if that device is still the selected one.
                if (locationInfo.SN_IMEI_ID.equals(trackNowImei)) {
                    if (mCurrentImei.equals(trackNowImei)) {
                        // 表示当前的设备就是找到数据的设备
                        sdMap.open(); // 打开地图
                    }

                    trackNowImei = "";
                }

                refreshStatusTips();

                LatLngInfo latLngInfo = locationInfo.getLatLngInfo();
                this.getLastLocationAddressAndDrawMarker(mCurrentImei, latLngInfo.lat(),
                        latLngInfo.lng(), false, locationInfo);

                if (locationInfo.GpsInfo.GPSValid) {// 定位有效
                    ((ImageView) findViewById(R.id.iv_gps_siganl))
                            .setImageBitmap(Utility.decodeResource(this.getResources(),
                                    R.drawable.home_gsm2_480_yes));
                } else {
                    ((ImageView) findViewById(R.id.iv_gps_siganl))
                            .setImageBitmap(Utility.decodeResource(this.getResources(),
                                    R.drawable.home_gsm2_480_no));
                }

                this.loadBattaryValue(locationInfo.getVoltagePercentage());
                this.loadGsmValue(locationInfo.GSMSignal);

                String[] names = getGeofenceNames();

                // Fence indexes are stored offset by 100, so 102 selects slot 2, the third fence.
                // Values outside 0 to 7 leave the name empty.
                int index = locationInfo.DeviceState.AlarmGeofenceIndex - 100;
                String name = "";
                if (index >= 0 && index < names.length) {
                    name = names[index];
                }

                // The label appears only for alarms that the settings mark as emergency. The two
                // fence alarms append the fence name; all others use Utility.getAlarmString.
                if (mSettingTools.checkIsEmergencyAlarm(locationInfo.DeviceState.Alarm)) {
                    tvAlarm.setVisibility(View.VISIBLE);

                    // 112：进入围栏，113：离开围栏
                    if (locationInfo.DeviceState.Alarm == 112) {
                        tvAlarm.setText(getText(R.string.event_arrived) + name);
                    } else if (locationInfo.DeviceState.Alarm == 113) {
                        tvAlarm.setText(getText(R.string.event_left) + name);
                    } else {
                        tvAlarm.setText(Utility.getAlarmString(locationInfo.DeviceState.Alarm));
                    }
                } else {
                    tvAlarm.setVisibility(View.INVISIBLE);
                }

                this.mTvLastGpsTime.setText(DateTools.date2StringPlus(locationInfo.GpsInfo.GPSTime,
                        DateTools.TYPE_DATETIME));
                this.mTvReceivedTime.setText(DateTools.date2StringPlus(
                        locationInfo.GpsInfo.ReceivedTime, DateTools.TYPE_DATETIME));
            } else {
                this.mTvLastGpsTime.setText("-------------");
                this.mTvReceivedTime.setText("-------------");
                tvAlarm.setVisibility(View.INVISIBLE);
                mTvVoltageLeft.setText(this.getResources().getString(R.string.remaining_power)
                        + ":0%");
                mTvLastAddress.setText(this.getResources().getString(R.string.address_unkown));
            }
        }

        this.setTrackerOnlineState();
    }

    private AsyncAddressLoader mAddressLoader = new AsyncAddressLoader();

    /**
     * Any touch that reaches the activity unhandled closes the tip; returning true consumes it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        setTipVisibility(false);
        return true;
    }

    /**
     * The address for lat and lng is resolved into mTvLastAddress in the background. When it
     * arrives it is stored on the device found by imei if that device has data, with a toast when
     * isShowToast is set, as it is for track-now replies. The marker redraw does not wait for the
     * address; it runs at once with locationInfo, and a null locationInfo skips it.
     */
    private void getLastLocationAddressAndDrawMarker(final String imei, final double lat,
            final double lng, final boolean isShowToast, final LocationInfo locationInfo) {
        mAddressLoader.loadAddress(mTvLastAddress, lat, lng,
                new AsyncAddressLoader.AddressListener() {

                    @Override
                    public void onSucceedGetAddress(TextView textView, String address) {
                        DeviceInfo deviceInfo = SafeApplication.getInstance().getDeviceByImei(imei);
                        if (deviceInfo != null) {
                            if (deviceInfo.CheckHasLastData()) {
                                deviceInfo.LastInfo.GpsInfo.Address = address;
                            }
                        }

                        if (isShowToast) {
                            MessageTools.showToastTextShort(address, getBaseContext());
                        }
                    }
                }, this);

        // drawMapMaker
        if (locationInfo != null) {
            try {
                this.reloadMapMarker(locationInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first status of a non-empty list is read. Status 1 closes the dialog. For an A10
     * response, fields 1 and 2 of the comma text are stored as latitude and longitude and go
     * through the address-and-marker path with a toast. A71 and B05 only toast success. -1000 and
     * -2 toast offline and overtime, and other statuses show nothing.
     */
    private CommandTools mCommandTools = new CommandTools(
            new com.bratara.MTSafe.common.CommandTools.CallBackListener() {

                @Override
                public void returnResponseResult(List<CommandStateInfo> commandStatusList) {
                    if (commandStatusList.size() != 0) {
                        CommandStateInfo commandStatus = commandStatusList.get(0);
                        if (commandStatus.Status == 1) {
                            mDefineProgressDialog.hide();

                            if (commandStatus.ResponseCommand.equals("A10")) {
                                String[] infos = commandStatus.ResponseText.split(",");
                                DeviceInfo deviceInfo = SafeApplication.getInstance()
                                        .getDeviceByImei(commandStatus.Imei);
                                if (deviceInfo != null) {
                                    deviceInfo.LastInfo.GpsInfo.Latitude = Double
                                            .valueOf(infos[1]);
                                    deviceInfo.LastInfo.GpsInfo.Longitude = Double
                                            .valueOf(infos[2]);
                                    getLastLocationAddressAndDrawMarker(commandStatus.Imei,
                                            Double.valueOf(infos[1]), Double.valueOf(infos[2]),
                                            true, deviceInfo.LastInfo);
                                }

                            } else if (commandStatus.ResponseCommand
                                    .equals("A71")) {
                                MessageTools.showSaveSucceedToast(getBaseContext());
                            } else if (commandStatus.ResponseCommand
                                    .equals("B05")) {
                                MessageTools.showSaveSucceedToast(getBaseContext());
                            }

                        } else if (commandStatus.Status == -100) {
                            // 无变化，不提示
                        } else if (commandStatus.Status == -1000) {
                            MessageTools.showToastTextShort(R.string.response_state_offline,
                                    getBaseContext());
                        } else if (commandStatus.Status == -2) {
                            MessageTools.showToastTextShort(R.string.response_state_overtime,
                                    getBaseContext());
                        }
                    }
                }

                @Override
                public void returnOfflineDevices(String[] deviceNames) {
                    // The buffered-offline toast appears only when at least one device name is
                    // returned.
                    if (deviceNames.length > 0) {
                        MessageTools.showResponseOfflineWithBuffer(MainActivity.this
                                .getBaseContext());
                    }
                }

                @Override
                public void noPermissionToSendCommand(String[] deviceNames) {
                    // 没有权限可以发送命令
                    MessageTools.showToastTextShort(R.string.no_permission, MainActivity.this);
                }

                @Override
                public void noConnectionToNetWork() {
                    // 没有网络连接
                    mDefineProgressDialog.hide();
                    MessageTools.showToastTextShort(R.string.network_wrong, MainActivity.this);
                }
            });

    private int contentViewId(int index) {
        int i = R.layout.command_option_speed;
        switch (index) {
            case COMMAND_SPEED: {
                i = R.layout.command_option_speed;
                break;
            }
            case COMMAND_GPRS_INTERVAL: {
                i = R.layout.command_option_gprs_interval;
                break;
            }
            case COMMAND_AUTH_NUMBER: {
                i = R.layout.command_option_auth_number;
                break;
            }
            case COMMAND_FENCE: {
                i = R.layout.command_option_fence;
                break;
            }
        }

        return i;
    }

    final private int COMMAND_SPEED = 0;
    final private int COMMAND_GPRS_INTERVAL = 1;
    final private int COMMAND_AUTH_NUMBER = 2;
    final private int COMMAND_FENCE = 3;
    @SuppressWarnings("unused")
    final private int COMMAND_OTHER = 4;
    /**
     * Records which status tip was opened last: 0 battery, 1 online state, 2 GSM signal, 3 GPS.
     * refreshStatusTips uses it to update that tip's text when the online state changes.
     */
    private int mTipsIndex = 0;

    private OnClickListener mClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The scale animation starts only when the view has none attached, so rapid taps do
            // not restart it.
            if (v.getAnimation() == null) {
                Animation alphaAnimation = AnimationUtils.loadAnimation(MainActivity.this,
                        R.anim.scale);
                v.startAnimation(alphaAnimation); // 播放动画
            }

            // The tip is centred horizontally and given a top margin equal to the tapped view's
            // on-screen y, placing it level with the icon.
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            int x = location[0];
            final int y = location[1];

            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(
                    R.id.txt_tips).getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layoutParams.setMargins(0, y, 0, 0);

            switch (v.getId()) {
                // Each status case sets mTipsIndex, moves the tip, fills its text and schedules
                // the auto-hide. Each case does nothing without a selected device.
                case R.id.iv_gps_siganl:
                    if (mChooseDeviceInfo != null) {
                        mTipsIndex = 3;
                        findViewById(R.id.txt_tips).setLayoutParams(layoutParams);
                        setTipVisibility(true);
                        ((ScaleTextView) findViewById(R.id.txt_tips)).setText(getString(R.string.gps_valid)
                                + ":"
                                + (mChooseDeviceInfo.LastInfo.GpsInfo.GPSValid ? getResources()
                                        .getString(R.string.valid) : getResources().getString(
                                        R.string.invalid)));
                    }
                    break;
                case R.id.iv_online_status:
                    if (mChooseDeviceInfo != null) {
                        String deviceStateTxt = "";
                        mTipsIndex = 1;

                        if (mChooseDeviceInfo.CheckOnlineStateSign() == 0) {
                            deviceStateTxt = getResources().getString(R.string.response_state_offline);
                        } else if (mChooseDeviceInfo.CheckOnlineStateSign() == 100) {
                            deviceStateTxt = getResources().getString(R.string.response_state_online);
                        } else if (mChooseDeviceInfo.CheckOnlineStateSign() == 1) {
                            deviceStateTxt = getResources().getString(R.string.response_state_sleep);
                        }
                        findViewById(R.id.txt_tips).setLayoutParams(layoutParams);
                        ((ScaleTextView) findViewById(R.id.txt_tips)).setText(getString(R.string.device_status)
                                + ":" + deviceStateTxt);
                        setTipVisibility(true);
                    }
                    break;
                case R.id.iv_gsm_signal:
                    if (mChooseDeviceInfo != null) {
                        mTipsIndex = 2;
                        findViewById(R.id.txt_tips).setLayoutParams(layoutParams);
                        setTipVisibility(true);
                        int signalGsm = mChooseDeviceInfo.LastInfo.GSMSignal;
                        ((ScaleTextView) findViewById(R.id.txt_tips)).setText(getString(R.string.gsm_signal)
                                + ":" + signalGsm);
                    }
                    break;
                case R.id.iv_battery:

                    if (mChooseDeviceInfo != null) {
                        mTipsIndex = 0;
                        findViewById(R.id.txt_tips).setLayoutParams(layoutParams);
                        ((ScaleTextView) findViewById(R.id.txt_tips)).setText(getString(R.string.remaining_power)
                                + ":"
                                + mChooseDeviceInfo.LastInfo.getVoltagePercentageDetail()
                                + "%");
                        setTipVisibility(true);
                    }
                    break;
                // Calls the device's SIM number after confirmation. The dialed string is the
                // number, a comma and a digit: 2 here and 1 for the monitor icon. In a dialed
                // number a comma is a pause, after which the digit is sent as a tone. An empty
                // number shows a toast instead.
                case R.id.lv_function_ico1:// 通话
                    if (mChooseDeviceInfo != null) {
                        if (mChooseDeviceInfo.DeviceSIMNO.trim().equals("")) {
                            MessageTools.showToastTextShort(R.string.no_device_no,
                                    MainActivity.this);
                        } else {
                            Utility.showAlertDialog(MainActivity.this, R.string.confirm_to_call,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // mChooseDeviceInfo is read again when the user
                                            // confirms, so the number dialed belongs to the device
                                            // selected at that moment.
                                            if (!mChooseDeviceInfo.DeviceSIMNO.equals("")) {
                                                Intent intent = new Intent("android.intent.action.CALL",
                                                        Uri.parse("tel:"+ mChooseDeviceInfo.DeviceSIMNO.trim()+",2"));
                                                startActivity(intent);
                                            }
                                        }

                                    });
                        }
                    }
                    break;
                // For track-now, an online device (sign 100) gets the command over the network,
                // and the reply returns through mCommandTools' callback. Otherwise the user is
                // offered an SMS of the form password,A10 to the device's SIM, whose reply returns
                // through smsTool's listener. trackNowImei is set either way, so the next location
                // for that device opens the map.
                case R.id.lv_function_ico2:// 我立即追踪
                    if (mChooseDeviceInfo != null) {
                        if (mChooseDeviceInfo.CheckOnlineStateSign() == 100) {
                            trackNowImei = mCurrentImei;
                            MessageTools.showToastTextShort(
                                    R.string.command_receied_and_reponse_later, MainActivity.this);
                            mCommandTools.doSingleCommand("", mCurrentImei, "A10");
                        } else {
                            Utility.showAlertDialog(MainActivity.this, R.string.send_command_by_sms,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            trackNowImei = mCurrentImei;
                                            smsTool.sendMessage(mChooseDeviceInfo.DeviceSIMNO,
                                                    mChooseDeviceInfo.DevicePassword + ","
                                                            + "A10", mCurrentImei);
                                        }
                                    });
                        }

                    } else {
                        MessageTools.showToastTextShort(R.string.cannot_command_when_offline,
                                MainActivity.this);
                    }

                    break;
                // The trip, event and settings icons open their screens with no extras.
                case R.id.lv_function_ico3:// 行车记录
                    Intent tripRecap = new Intent(MainActivity.this, TripRecapActivity.class);
                    startActivity(tripRecap);
                    break;
                case R.id.lv_function_ico4:// 设备事件
                    Intent deviceEvent = new Intent(MainActivity.this, EventActivity.class);
                    startActivity(deviceEvent);
                    break;
                case R.id.lv_function_ico6:// 设备设置
                    Intent param = new Intent(MainActivity.this, DeviceParamActiviy.class);
                    startActivity(param);
                    break;
                case R.id.lv_function_ico7:// 监听
                    if (mChooseDeviceInfo != null) {
                        if (mChooseDeviceInfo.DeviceSIMNO.trim().equals("")) {
                            MessageTools.showToastTextShort(R.string.no_device_no, MainActivity.this);
                        } else {
                            Utility.showAlertDialog(MainActivity.this, R.string.confirm_to_monitor,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!mChooseDeviceInfo.DeviceSIMNO.equals("")) {
                                                Intent intent = new Intent(
                                                        "android.intent.action.CALL",
                                                        Uri.parse("tel:" + mChooseDeviceInfo.DeviceSIMNO.trim() + ",1"));
                                                startActivity(intent);
                                            }
                                        }

                                    });
                        }
                    }
                    break;
                default: {
                    break;
                }
            }
        }
    };

    private DefineProgressDialog mDefineProgressDialog;
    private Dialog mAddDeviceDialog;
    private ScaleTextView mTvLastGpsTime;
    private ScaleTextView tvAlarm;
    private ScaleTextView mTvVoltageLeft;
    private ScaleTextView mTvReceivedTime;

    /**
     * Confirm checks, in order, that the repeated account has at least 4 characters, that both
     * account entries match and that the password is not empty, and shows only the first failing
     * message. Example: "abc" typed twice fails the length check before the match check. If all
     * checks pass, bindSimpleAccount is sent with the IMEI field, password and new account.
     */
    private OnClickListener dialogClicker = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_bindaccount_confirm:
                    String imei = ((EditText) mBindAccountDialog
                            .findViewById(R.id.ed_bindaccount_imei)).getText().toString();
                    String newAccount = ((EditText) mBindAccountDialog
                            .findViewById(R.id.ed_bindaccount_newaccount)).getText().toString();
                    String newAccountAgain = ((EditText) mBindAccountDialog
                            .findViewById(R.id.ed_bindaccount_newaccount_again)).getText()
                            .toString();
                    String password = ((EditText) mBindAccountDialog
                            .findViewById(R.id.ed_bindaccount_password)).getText().toString();

                    if (newAccountAgain.length() < 4) {
                        Toast.makeText(
                                MainActivity.this,
                                MainActivity.this.getResources().getString(
                                        R.string.bindaccount_leastcharts), Toast.LENGTH_SHORT)
                                .show();
                    } else if (!newAccountAgain.equals(newAccount)) {
                        Toast.makeText(MainActivity.this,
                                MainActivity.this.getResources().getString(R.string.bindaccount_nomatch),
                                Toast.LENGTH_SHORT).show();
                    } else if (password.equals("")) {
                        Toast.makeText(MainActivity.this,
                                MainActivity.this.getResources().getString(R.string.password_not_allow_empty),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        mDefineProgressDialog.show();
                        new RestfulWCFServiceUser().bindSimpleAccount(imei, password, newAccount,
                                new CallbackListener() {

                                    @Override
                                    public void callBack(String result, boolean sucessful)
                                            throws JSONException {
                                        // On success, the new account is stored on
                                        // mCurrentUserInfo and the dialog is closed. A value of
                                        // "-1" reports that the account already exists, "0" or any
                                        // other value a failed save, and a transport failure a
                                        // network error. Every outcome ends in a toast.
                                        mDefineProgressDialog.hide();
                                        String resultMessage;
                                        if (sucessful == true) {
                                            ResultInfo resultInfo = new Gson().fromJson(result,
                                                    ResultInfo.class);
                                            if (resultInfo.state == true) {
                                                resultMessage = MainActivity.this.getResources()
                                                        .getString(R.string.save_succeed);
                                                mCurrentUserInfo.User_Second_Account = newAccount;
                                                mBindAccountDialog.dismiss();
                                            } else {
                                                if (resultInfo.value.equals("0")) {
                                                    resultMessage = MainActivity.this.getResources()
                                                            .getString(R.string.save_failed);
                                                } else if (resultInfo.value.equals("-1")) {
                                                    resultMessage = MainActivity.this
                                                            .getResources()
                                                            .getString(
                                                                    R.string.bindaccount_user_existed);
                                                } else {
                                                    resultMessage = MainActivity.this
                                                            .getResources().getString(
                                                                    R.string.save_failed);
                                                }
                                            }
                                        } else {
                                            resultMessage = MainActivity.this.getResources()
                                                    .getString(R.string.network_wrong);
                                        }
                                        Toast.makeText(MainActivity.this, resultMessage,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });

                    }
                    break;
                // 忽略绑定帐号
                case R.id.btn_bindaccount_ignore:
                // Both ignore controls only dismiss. Nothing is saved, and the prompt does not
                // reappear automatically while mHasInit stays true.
                case R.id.im_bindaccount_ignore:
                    mBindAccountDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Built once and reused, so its listeners are wired only on the first call; later calls just
     * show the same dialog again with whatever was last typed.
     */
    private void showAddDeviceDialog() {
        if (mAddDeviceDialog == null) {
            mAddDeviceDialog = new Dialog(this, R.style.activity_translucent);
            mAddDeviceDialog.setContentView(R.layout.dialog_add_device);
            mAddDeviceDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            mAddDeviceDialog.findViewById(R.id.command_btn_confirm).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            final String imei = ((LabelEditText) mAddDeviceDialog
                                    .findViewById(R.id.le_imei)).getContentText();
                            final String password = ((LabelEditText) mAddDeviceDialog
                                    .findViewById(R.id.le_password)).getContentText();

                            // Nothing happens when either field is empty. On success, the returned
                            // device is appended to the user's trackers and the dialog is hidden.
                            // The selection is then reloaded, polling is started, the IMEI is
                            // saved as the selection, and the binding prompt is shown.
                            if (!imei.equals("") && !password.equals("")) {
                                mDefineProgressDialog.show();
                                mTrackerService.addOldDevice(imei,
                                        password,
                                        SafeApplication.getInstance().getCurrentUserInfo().Account,
                                        new CallbackListener() {

                                            @Override
                                            public void callBack(String result, boolean sucessful)
                                                    throws JSONException {
                                                mDefineProgressDialog.hide();
                                                if (sucessful) {
                                                    JSONObject jsonObject = new JSONObject(result);
                                                    Boolean state = (Boolean) jsonObject.get("state");
                                                    String value = Utility
                                                            .filterDateTimeFormatFromAspnet(jsonObject
                                                                    .get("value").toString());
                                                    if (state) {
                                                        MessageTools.showToastTextShort(
                                                                R.string.save_succeed,
                                                                MainActivity.this);
                                                        DeviceInfo deviceInfo = Utility
                                                                .getCommonGson().fromJson(value,
                                                                        DeviceInfo.class);
                                                        SafeApplication
                                                                .getInstance()
                                                                .getCurrentUserInfo().Trackers
                                                                .add(deviceInfo);

                                                        mAddDeviceDialog.hide();
                                                        mCurrentImei = deviceInfo.SN_IMEI_ID;
                                                        try {
                                                            loadTrackerCommonInfo();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        initAllServices();
                                                        mSettingTools.setStringShared(
                                                                "choose_imei",
                                                                mCurrentImei);

                                                        // 添加设备后编辑绑定账号信息
                                                        showBindSimpleAccountDialog(mCurrentUserInfo.Account);
                                                    } else {
                                                        MessageTools.showToastTextShort(
                                                                R.string.save_failed,
                                                                MainActivity.this);
                                                    }
                                                } else {
                                                    MessageTools.showToastTextShort(
                                                            R.string.save_failed, MainActivity.this);
                                                }
                                            }
                                        });
                            }
                        }
                    });

            mAddDeviceDialog.findViewById(R.id.command_btn_cancel).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mAddDeviceDialog.hide();
                        }
                    });

            // The width is applied in onShow, once the dialog window exists.
            mAddDeviceDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    Utility.initWidth(mAddDeviceDialog, R.id.ly_add_device);
                }
            });

            // The QR icon opens the scanner with SCANNIN_GREQUEST_CODE and
            // FLAG_ACTIVITY_CLEAR_TOP. onActivityResult writes the scanned text into the IMEI
            // field.
            mAddDeviceDialog.findViewById(R.id.iv_qr_code).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 打开二维码
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, MipcaCaptureActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MainActivity.this.startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
                }
            });
        }

        mAddDeviceDialog.show();
    }

    /**
     * Only the scanner request is handled. A RESULT_OK reply puts its "result" extra into the
     * add-device dialog's IMEI field; any other result leaves the field unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCANNIN_GREQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // 显示扫描到的内容
                    String result = bundle.getString("result");
                    ((LabelEditText) mAddDeviceDialog.findViewById(R.id.le_imei))
                            .setContentText(result);
                }
                break;
        }
    }

    /**
     * 设备数据与状态广播接收
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            // Each branch matches one registered action. Screen-off stops the device-data and
            // online-state polling, and screen-on restarts it.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                switchMainServices(true);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                switchMainServices(false);
            } else if (intent.getAction().equals("com.bratara.MTSafe.action.SEND_LASTINFO")) {
                // The extra maps IMEI to LocationInfo, and only the selected device's entry is
                // applied. A missing or differently typed extra throws, and the exception is
                // caught and printed.
                try {
                    Map<String, LocationInfo> list = (Map<String, LocationInfo>) intent
                            .getSerializableExtra("LastInfoList");
                    if (list.containsKey(mCurrentImei)) {
                        initLastLocationData(list.get(mCurrentImei));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.meiligao.mtsafe.cancelalarm".equals(intent.getAction())) {
                tvAlarm.setVisibility(View.GONE);
            } else if (intent.getAction().equals(DeviceInfoActivity.UPDATE_ICON_ACTION)) {
                // An icon change updates DeviceIconName for whichever device it names, but reloads
                // the photo only when that device is selected.
                Bundle bundle = intent.getExtras();
                String imei = bundle.getString("imei").toString();
                String iconName = bundle.getString("icon_name");
                DeviceInfo device = SafeApplication.getInstance().getDeviceByImei(imei);

                device.DeviceIconName = iconName;
                if (!mCurrentImei.equals(imei)) {
                    return;
                }

                int width = (int) (MainActivity.this.getResources().getDimension(R.dimen.my_icon_main));
                String url = "http://" + RemoteInfo.mServiceUri + ":"
                        + RemoteInfo.mServierPort + "/" + "Tracker" + "/GetIconToImage" + "/"
                        + device.SN_IMEI_ID; // 访问的服务器地址
                url = (url + "?name=" + iconName);

                // The view is tagged with the IMEI, so the completion callback falls back to the
                // default image only while that IMEI is still current.
                mIconView.setTag(device.SN_IMEI_ID);

                ImageLoader.getInstance().displayImage(url, mIconView, options,
                        new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                mIconView.setImageDrawable(MainActivity.this.getResources()
                                        .getDrawable(R.drawable.default_photo));
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                if (bitmap == null
                                        && view.getTag().toString().equals(mCurrentImei)) {
                                    mIconView.setImageDrawable(MainActivity.this.getResources()
                                            .getDrawable(R.drawable.default_photo));
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {

                            }
                        });
            } else if (intent.getAction().equals("com.bratara.MTSafe.action.SEND_ONLINESTATE")) {
                try {
                    Map<String, Boolean> list = (Map<String, Boolean>) intent
                            .getSerializableExtra("OnlineInfoList");
                    // Empty online maps are ignored, so a poll with no results leaves the states
                    // and the tip as they were.
                    if (list.size() > 0) {
                        reloadOnlineState(list);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals("com.bratara.MTSafe.action.editdevicename")) {
                Bundle bundle = intent.getExtras();
                String imei = bundle.getString("imei").toString();
                String deviceName = bundle.getString("devicename").toString();

                // A rename changes the title only when it concerns the shown device; other devices
                // pick up their names elsewhere.
                if (mCurrentImei.equals(imei)) {
                    mTvTrackerName.setText(deviceName);
                }
            } else if (intent.getAction().equals("com.meitraci.MTSafe.action.RemoveTracker")) {
                // 删除成功后
                try {
                    // After a removal the selection is restored through loadTrackerCommonInfo,
                    // including its fallback to the first tracker.
                    loadTrackerCommonInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (intent.getAction().equals("com.meitraci.MTSafe.action.AddTracker")) {
                // 添加成功后
                switchPagerItem();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back handling runs only when the base class reports the key as handled. Back first
        // closes an open drawer and returns false. Otherwise the first press shows a toast and
        // arms mIsQuit for 2000 ms, and a second press within that window exits the application.
        // The back key is otherwise reported as consumed, and every other key as not.
        if (super.onKeyDown(keyCode, event)) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (sdMap != null && sdMap.isOpened()) {
                    sdMap.animateClose();
                    return false;
                } else if (!mIsQuit) {
                    mIsQuit = true;
                    MessageTools.showToastTextShort(R.string.tap_onemore_to_exit, getBaseContext());
                    TimerTask task = new TimerTask() {

                        public void run() {
                            mIsQuit = false;
                        }
                    };
                    mQuitTimer.schedule(task, 2000);
                } else {
                    SafeApplication.getInstance().exit();
                }
            }
        }

        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    private SlidingDrawer sdMap;
    /**
     * True for the 2000 ms after the first back press; mQuitTimer's task resets it on the timer
     * thread.
     */
    private boolean mIsQuit = false;
    private Timer mQuitTimer = new Timer();
    /**
     * The latest location applied for the selected device. reloadMapMarker checks its GpsInfo, the
     * map-change hook redraws from it, and the centre button pans to it.
     */
    private LocationInfo mLastLocationInfo;
    /**
     * True once the marker for mDrawImei is on the map. It is cleared on device switch, drawer
     * close and map change, so the next draw rebuilds the marker.
     */
    private boolean mHasDrawMaker = false;
    private boolean mIsInitedComponent = false;

    /**
     * Created during construction on the main thread, so its messages are handled there. msg.obj
     * holds the boxed scroll offset, which is read back through its string form.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 刷新每一个图标的margin_TOP
            initIconYPosition(Integer.parseInt(msg.obj.toString()));
        }
    };

    /**
     * Lets the Timer task in setTipVisibility hide the tip on the UI thread, since views cannot be
     * changed from the timer thread.
     */
    Handler tipsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 关闭tips提示
            MainActivity.this.findViewById(R.id.txt_tips).setVisibility(View.GONE);
        }
    };

    /**
     * Nothing happens unless the map controller reports it is valid. The centre button also needs
     * a known last location; zoom in and out go straight to the controller.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        IMapMonitorController c = this.getMapMonitorController();
        if (c.isValid()) {
            if (id == R.id.iv_go_center) {// 回到中心点
                if (mLastLocationInfo != null) {
                    c.panTo(mLastLocationInfo.getLatLngInfo());
                }
            } else if (id == R.id.iv_zoom_in) {// 放大
                c.mapZoomIn();
            } else if (id == R.id.iv_zoom_out) {// 缩小
                c.mapZoomOut();
            }
        }
    }
}
