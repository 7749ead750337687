/*
 * Keeps app settings in the private SharedPreferences file named "SP", reached through typed get
 * and set helpers for strings, ints and booleans that are keyed by the public string constants
 * declared here. It also decides whether an alarm code belongs to the user's selected push events.
 * Every getter and setter reopens the same file through the stored Context, so instances built on
 * contexts of the same app see each other's writes. Setters write with commit, so a value is on
 * disk before the call returns. checkIsEmergencyAlarm reads the event list through
 * getStringShared, which turns a missing key into an empty string.
 */
package com.bratara.MTSafe.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingTools {
    /**
     * Used only to open the preferences file, so it must be non-null before any get or set call.
     */
    private Context mContext;
    public static final String SETTING_LOGIN_USERNAME = "login_username";
    public static final String SETTING_LOGIN_PASSWORD = "login_password";
    public static final String SETTING_AUTO_LOGIN = "auto_login";
    public static final String SETTING_REMEMBER_PASSWORD = "remember_password";
    public static final String SETTING_EVENT_TYPE = "event_type_1";

    /**
     * Holds a comma-separated list of alarm codes that checkIsEmergencyAlarm reads; an empty or
     * missing value leaves the built-in list in force.
     */
    public static final String SETTING_EVENT_TYPE_PUSH = "event_type_push_1";
    public static final String SETTING_MAP = "system_map";
    public static final String SETTING_REVERSE_ADDRESS = "reverse_address";
    public static final String SETTING_CHOOSE_IMEI = "choose_imei";

    public static final String SETTING_INTERVAL = "search_interval";
    public static final String SETTING_VERSION = "system_version";
    public static final String SETTING_SHOW_UPDATE = "system_show_update";
    public static final String SETTING_RECEIVED_MESSAGE = "received_message";
    public static final String SETTING_RECEIVED_USERID = "received_userid";
    public static final String SETTING_SHOW_STATIC_MAP_IN_ALARM = "show_static_map_in_alarm";
    public static final String SETTING_READ_ALARMS = "READ_ALARMS";

    public static final String SETTING_LANGUAGE = "SystemLanguage";
    public static final String SETTING_USERID = "safe_userid";
    public static final String SETTING_AUTH_NAME = "AUTH_NAME";

    public static final String SETTING_HOST = "server_host";

    public static final String SETTING_CHECK_FIRST_USE = "first_use";

    public static final String SETTING_MAP_TYPE = "map_type";

    public static final String SETTING_SKIP_VERSION = "SKIP_VERSION";
    /**
     * Built-in comma-separated alarm codes, used until a non-empty SETTING_EVENT_TYPE_PUSH value
     * is stored. Once a stored list has been loaded, this field keeps it for the life of the
     * instance, even if the stored value is later cleared.
     */
    private String mySelectedEvents = "1,16,20,40,21,22,112,113,116,117";

    public SettingTools(Context context) {
        mContext = context;
    }

    /**
     * Returns true only when the decimal text of alarmCode equals one whole entry. With the
     * built-in list, 20 matches but 2 does not, because entries are compared whole and not by
     * prefix. Entries are not trimmed, so a stored list such as "1, 16" would not match 16.
     */
    public boolean checkIsEmergencyAlarm(int alarmCode) {
        boolean found = false;
        if(!getStringShared(SETTING_EVENT_TYPE_PUSH).equals("")){
            mySelectedEvents = getStringShared(SETTING_EVENT_TYPE_PUSH);
        }
        String[] arr = mySelectedEvents.split(",");
        for(int i=0;i<arr.length;i++) {
            if (("" + alarmCode).equals(arr[i])) {
                found=true;
                break;
            }
        }
        return found;
    }

    public String getStringShared(String key) {
        // A missing key yields an empty string, which checkIsEmergencyAlarm treats as unset.
        return getStringSharedWithDefault(key, "");
    }

    public void setStringShared(String key, String value) {
        SharedPreferences mySharedPreferences = mContext
                .getSharedPreferences("SP", mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously, and its boolean result is not checked here.
        editor.commit();
    }

    public String getStringSharedWithDefault(String key, String deValue) {
        SharedPreferences mySharedPreferences = mContext
                .getSharedPreferences("SP", mContext.MODE_PRIVATE);
        // deValue is returned only when the key is absent; a key stored with another type makes
        // getString throw ClassCastException.
        return mySharedPreferences.getString(key, deValue);
    }

    public int getIntSharedWithDefault(String key, int deValue) {
        SharedPreferences mySharedPreferences = mContext
                .getSharedPreferences("SP", mContext.MODE_PRIVATE);
        return mySharedPreferences.getInt(key, deValue);
    }

    public int getIntShared(String key) {
        // Zero stands both for an unset key and for a stored zero, so callers cannot tell the two
        // apart.
        return getIntSharedWithDefault(key, 0);
    }

    public void setIntShared(String key, int value) {
        SharedPreferences mySharedPreferences = mContext
                .getSharedPreferences("SP", mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public boolean getBooleanShared(String key) {
        // False stands both for an unset key and for a stored false.
        return getBooleanSharedWithDefault(key, false);
    }

    public void setBooleanShared(String key, boolean value) {
        SharedPreferences mySharedPreferences = mContext
                .getSharedPreferences("SP", mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBooleanSharedWithDefault(String key, boolean deValue) {
        SharedPreferences mySharedPreferences = mContext
                .getSharedPreferences("SP", mContext.MODE_PRIVATE);
        return mySharedPreferences.getBoolean(key, deValue);
    }
}
