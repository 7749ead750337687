/*
 * Process-wide state for the app: the logged-in user and that user's tracker list, the open
 * activities, the map SDK manager, screen metrics and the alarm ids already shown. onCreate sets
 * up the remote host, the crash handler and the image loader, in that order. addActivity keeps at
 * most one activity per class. backToHome, backToLogin, exit and allExit walk that list to finish
 * activities, and they stop the polling services when MainActivity is among them. Device lookups
 * and removals all work on the current user's Trackers list.
 */
package com.bratara.MTSafe;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.bratara.MTSafe.api.RemoteInfo;
import com.bratara.MTSafe.datastructure.AlarmInfoSimple;
import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.datastructure.UserInfo;
import com.bratara.MTSafe.map.MeiMapType;
import com.bratara.MTSafe.service.AlarmInfoService;
import com.bratara.MTSafe.service.DeviceInfoService;
import com.bratara.MTSafe.service.OnlineStateService;
import com.bratara.MTSafe.service.ServiceUtils;
import com.bratara.MTSafe.update.UpdateInfo;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SafeApplication extends Application
{
    public static int mLanguage=1;
    public static int mMapType= MeiMapType.TYPE_BAIDU;
    /**
     * Shared instance returned by getInstance; the methods below reach the activity list and map
     * manager through it rather than through this.
     */
    private static SafeApplication instance;
    public float mScreenScale = 0.0f;
    public int mScreenWidth = 480;
    public int mScreenHeight = 854;
    public BMapManager mBMapManager;
    /**
     * Insertion-ordered, so the navigation helpers finish activities in the order they were added.
     */
    private List<Activity> mActivityList = new LinkedList<Activity>();
    public UpdateInfo mServiceInfo;
    private UserInfo mCurrentUserInfo = null;
    /**
     * Static, so the shown-alarm map lives as long as the process does, whichever instance is
     * used.
     */
    public static HashMap<Integer, AlarmInfoSimple> hasShowAlarmId = new HashMap<Integer, AlarmInfoSimple>();
    public static String mCurrentImei="";
    /**
     * Written by MyGeneralListener from the map SDK permission result.
     */
    public Boolean mBKeyRight = false;
    public void setCurrentUserInfo(UserInfo userInfo){mCurrentUserInfo = userInfo;}
    public UserInfo getCurrentUserInfo(){return mCurrentUserInfo;}
    /**
     * Configures the global ImageLoader singleton, which has to happen once before any image load.
     * Its threads run at NORM_PRIORITY - 2 (5 - 2 = 3). Disk files are named by MD5. LIFO order
     * loads the newest requests first.
     */
    public static void initImageLoader(Context context)
    {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }
    @Override
    public void onCreate()
    {
        super.onCreate();

        // The remote host is set up before anything else so later setup can rely on it.
        RemoteInfo.initHost(this);

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());

        initImageLoader(getApplicationContext());
    }
    public static SafeApplication getInstance()
    {
        if (instance == null)
        {
            instance = new SafeApplication();
        }

        return instance;
    }

    /**
     * Duplicates are detected by class, not by object. If a second MainActivity is passed, it is
     * not added and the first stays in the list.
     */
    public void addActivity(Activity activity) {
        Boolean bFound = false;
        for (Activity activityContain : instance.mActivityList) {
            if (activityContain.getClass() == activity.getClass()) {
                bFound = true;
            }
        }

        if (!bFound) {
            instance.mActivityList.add(activity);
        }
    }

    // 销毁单个Activity
    public void removeActivity(Activity activity) {


        // finish is called even when the activity is not in the list; the remove is then a no-op.
        activity.finish();
        instance.mActivityList.remove(activity);

    }

    public int getPermission() {
        // Expects a logged-in user; with mCurrentUserInfo null this throws NullPointerException.
        return mCurrentUserInfo.PermissionID;
    }
    public void backToHome()
    {
        Boolean bFound = false;
        Activity lastActivity= null;
        for (Activity activity : instance.mActivityList)
        {
            if (activity.getClass() != MainActivity.class)
            {
                lastActivity = activity;
                activity.finish();
            }
            else
            {
                bFound = true;
            }
        }

        if (!bFound)
        {
            Intent in = new Intent(lastActivity, MainActivity.class);
            lastActivity.startActivity(in);
        }
    }

    public void backToHomeAndRefresh()
    {
        boolean bFound = false;
        Activity lastActivity= null;
        for (Activity activity : instance.mActivityList)
        {
            lastActivity = activity;
            activity.finish();
        }

        if (!bFound)
        {
            Intent in = new Intent(lastActivity, MainActivity.class);
            lastActivity.startActivity(in);
        }
    }

    public static boolean checkExistActivity(Class c)
    {
        boolean bFound = false;
        for (Activity activity : instance.mActivityList)
        {
            if (activity.getClass() == c)
            {
                bFound = true;
                break;
            }
        }
        return bFound;
    }

    public void backToLogin(Context c)
    {
        Intent in = new Intent(c, LoginActivity.class);
        c.startActivity(in);

        for (Activity activity : instance.mActivityList)
        {
            if (activity.getClass() != LoginActivity.class)
            {
                if (activity.getClass() == MainActivity.class)
                {
                    // The polling services are stopped by service class and broadcast action, and
                    // only when a MainActivity is in the list.
                    ServiceUtils.stopPollingService(activity.getApplicationContext(), DeviceInfoService.class, "com.bratara.MTSafe.action.SEND_LASTINFO");
                    ServiceUtils.stopPollingService(activity.getApplicationContext(), OnlineStateService.class, "com.bratara.MTSafe.action.SEND_ONLINESTATE");
                }
                activity.finish();
            }
        }
    }
    public void exit()
    {
        for (Activity activity : instance.mActivityList)
        {
            if(activity.getClass()==MainActivity.class){
                ServiceUtils.stopPollingService(activity, DeviceInfoService.class, "com.bratara.MTSafe.action.SEND_LASTINFO");
                ServiceUtils.stopPollingService(activity, OnlineStateService.class, "com.bratara.MTSafe.action.SEND_ONLINESTATE");
            }
            activity.finish();
        }
        System.exit(0);
    }
    public void allExit()
    {
        for (Activity activity : instance.mActivityList)
        {
            if(activity.getClass()==MainActivity.class){
                ServiceUtils.stopPollingService(activity, DeviceInfoService.class, "com.bratara.MTSafe.action.SEND_LASTINFO");
                ServiceUtils.stopPollingService(activity, OnlineStateService.class, "com.bratara.MTSafe.action.SEND_ONLINESTATE");
                ServiceUtils.stopPollingService(activity, AlarmInfoService.class, "com.bratara.MTSafe.action.SEND_ALARM");
            }
            activity.finish();
        }
        System.exit(0);
    }

    /********************************外链地图开始************************************************************************/
    public void initEngineManager(Context context)
    {
        // Creates the map manager at most once. init then registers MyGeneralListener, whose
        // permission callback sets mBKeyRight.
        if (instance == null)
        {
            instance = new SafeApplication();
        }
        try {
            if (instance.mBMapManager == null) {
                instance.mBMapManager = new BMapManager(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!instance.mBMapManager.init(new MyGeneralListener())) {

        }
    }
    static class MyGeneralListener implements MKGeneralListener
    {

        @Override
        public void onGetNetworkState(int iError)
        {

        }

        @Override
        public void onGetPermissionState(int iError)
        {
            // Error code 0 means the key was accepted; any other code sets mBKeyRight to false.
            if (iError != 0)
            {
                SafeApplication.getInstance().mBKeyRight = false;
            }
            else
            {
                SafeApplication.getInstance().mBKeyRight = true;
            }
        }

    }

    /********************************外链地图结束************************************************************************/
    public List<DeviceInfo> getAllTrackers()
    {
        // With a user, this returns that user's live list, so changes to it are kept. Without one
        // it returns a new empty list, and changes to that list are lost.
        return (mCurrentUserInfo!=null?mCurrentUserInfo.Trackers:new ArrayList<DeviceInfo>());
    }
    /**
     * Returns null when there is no user, the user has no devices, or nothing matches.
     */
    public DeviceInfo getDeviceByImei(String imei)
    {
        if(mCurrentUserInfo != null && mCurrentUserInfo.checkHasDevice())
        {
            for(DeviceInfo item:mCurrentUserInfo.Trackers)
            {
                // Only the stored id is trimmed, so a stored "123 " matches an argument of "123",
                // but an argument of " 123" matches nothing.
                String myId = item.SN_IMEI_ID.trim();
                if(myId.equals(imei))
                {
                    return item;
                }
            }
        }
        return null;
    }

    public void removeDeviceByImei(String imei)
    {
        if (mCurrentUserInfo != null && mCurrentUserInfo.checkHasDevice())
        {
            DeviceInfo deviceToBeRemove = null;
            for (DeviceInfo device : mCurrentUserInfo.Trackers)
            {
                // Unlike getDeviceByImei, the stored id is not trimmed here, so a stored "123 " is
                // not removed for "123".
                if (device.SN_IMEI_ID.equals(imei))
                {
                    deviceToBeRemove = device;
                    // Only the first matching device is removed. It is removed after the loop so
                    // the list is not changed while being iterated.
                    break;
                }
            }
            if (deviceToBeRemove != null)
            {
                mCurrentUserInfo.Trackers.remove(deviceToBeRemove);
            }
        }
    }

}
