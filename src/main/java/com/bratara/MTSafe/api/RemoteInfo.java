/*
 * Keeps the server address in static fields that every client builds its URLs from: initHost fills
 * them from settings, and getUriByServiceType joins them into a base URL. Until initHost runs,
 * serverUsa and port 80 apply.
 */
package com.bratara.MTSafe.api;

import android.content.Context;

import com.bratara.MTSafe.common.SettingTools;
import com.bratara.MTSafe.common.Utility;
import com.bratara.MTSafe.datastructure.EnumServiceType;

/**
 * Where the server is. The host comes from the "server_host" setting, which holds a host name or
 * "host:port" (e.g. "127.0.0.1:8080"); without a port the default port is used.
 */
public class RemoteInfo {
    public static final String serverCn = "cn.tracker.example.com";
    public static final String serverUsa = "us.tracker.example.com";
    private static final String DEFAULT_PORT = "80";

    public static String mServiceUri = serverUsa;
    public static String mServierPort = DEFAULT_PORT;

    /**
     * The application context saved by initHost, for code that has no Context of its own.
     */
    public static Context mAppContext;

    /**
     * Reads "server_host". When it is still empty (first start, before SplashActivity writes it)
     * the host is chosen from the language as SplashActivity does: 0 gives serverCn, else serverUsa.
     */
    public static void initHost(Context context) {
        // Keeps the application context when there is one, so this static field does not hold on
        // to an Activity.
        mAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SettingTools settingTools = new SettingTools(context);
        // trim makes a value of only spaces count as empty.
        String host = settingTools.getStringShared(SettingTools.SETTING_HOST).trim();
        if (host.equals("")) {
            int defaultLanguage = Utility.getLocaleLanguage().equals("zh-CN") ? 0 : 1;
            host = settingTools.getIntSharedWithDefault(SettingTools.SETTING_LANGUAGE, defaultLanguage) == 0
                    ? serverCn : serverUsa;
        }
        String port = DEFAULT_PORT;
        int colon = host.lastIndexOf(':');
        // The port is split off only when the colon is not the first character and only digits
        // follow it. For example, "h:8080" gives h and 8080, while "h:" or "h:abc" stays whole
        // with port 80.
        if (colon > 0 && host.substring(colon + 1).matches("\\d+")) {
            port = host.substring(colon + 1);
            host = host.substring(0, colon);
        }
        mServiceUri = host;
        mServierPort = port;
    }

    /**
     * E.g. "http://host:port/Tracker"; read at call time, so a later initHost applies to new clients.
     */
    public static String getUriByServiceType(EnumServiceType type) {
        return "http://" + mServiceUri + ":" + mServierPort + "/" + type.getValue();
    }
}
