/*
 * Holds one account's profile, permission, billing and expiry fields as a serializable record,
 * plus the list of trackers bound to the account. The device-count checks build on each other: the
 * single and multiple checks call checkHasDevice first, so a null list yields false instead of an
 * exception. Two lookups search the tracker list by IMEI, and CloneSimple copies a subset of
 * identity and contact fields into a fresh instance.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserInfo implements Serializable {

    public static final int DEMO_USER = 0;
    public static final int NORMAL_USER = 1;
    public static final int ADVANCED_USER = 2;

    public String Account;
    public String Name;
    public String Password;
    public int UserID;
    public int PermissionID;
    public int AdminID;
    public int LanguageID;
    public String Email;
    public String Address;
    public String Telephone;
    public Date ExpiredTime;

    public int UserLimit;
    public int DaysCredit;
    public double Credit;
    public String Cellphone;
    public String Activated;


    public String User_Free_Level;
    public String User_Second_Account;
    public String User_Default_IMEI;
    public int Create_Group_Id;
    public boolean User_Show_Guide;
    public Date GroupExpiredTime;

    public Date UserExpiredTime;

    //扩展属性
    public List<DeviceInfo> Trackers = new ArrayList<DeviceInfo>();

    public boolean checkHasDevice() {
        return Trackers != null && Trackers.size() > 0;
    }

    public boolean checkSingleDevice() {
        return checkHasDevice() && Trackers.size() == 1;
    }

    public boolean checkMulitDevices() {
        return checkHasDevice() && Trackers.size() > 1;
    }

    /**
     * Matches against the IMEI inside each tracker's LastInfo; an unmatched IMEI also yields 0,
     * the same index as a match on the first tracker.
     */
    public int getDeviceInfoIndexByImei(String imei) {
        for (int i = 0; i < Trackers.size(); i++) {
            if (imei.equals(Trackers.get(i).LastInfo.SN_IMEI_ID)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Matches against the tracker's own SN_IMEI_ID, not the LastInfo copy used by the index
     * lookup, and returns null when no tracker matches.
     */
    public DeviceInfo getDeviceInfoByImei(String imei) {
        for (DeviceInfo deviceInfo : Trackers) {
            if (imei.equals(deviceInfo.SN_IMEI_ID)) {
                return deviceInfo;
            }
        }
        return null;

    }

    /**
     * The copy gets a new empty tracker list and default values for every field not copied here,
     * such as permission, credit and expiry.
     */
    public UserInfo CloneSimple() {
        UserInfo retVal = new UserInfo();
        retVal.Name = this.Name;
        retVal.Account = this.Account;
        retVal.UserID = this.UserID;
        retVal.Email = this.Email;
        retVal.Address = this.Address;
        retVal.Telephone = this.Telephone;
        retVal.User_Second_Account = this.User_Second_Account;
        return retVal;
    }
}
