/*
 * Describes a circular geofence and encodes it into command parameter strings through three forms.
 * One is a comma-separated form keyed by a 1-based slot, one is a fixed all-zero delete form, and
 * one is a hex "Plus" form built through EEP2Helper.
 */
package com.bratara.MTSafe.datastructure;

import com.bratara.MTSafe.common.EEP2Helper;

import java.io.Serializable;

public class GeofenceItem implements Serializable {

    public double Latitude;
    public double Longitude;
    public double Radius;
    public String Name;
    public boolean EnterFence;
    public boolean ExitFence;
    public String Offset;
    public boolean IsSet;

    public GeofenceItem() {
        Latitude = 0;
        Longitude = 0;
        Radius = 5000;
        Name = "";
        EnterFence = false;
        ExitFence = false;
        IsSet=false;
    }

    public GeofenceItem(double lat, double lng, double radius, String name, boolean isEnter, boolean isExit,
                        boolean isSet) {

        Latitude = lat;
        Longitude = lng;
        Radius = radius;
        Name = name;
        EnterFence = isEnter;
        ExitFence = isExit;
        IsSet=isSet;
    }

    //EEP2 code
    public String getEEP2ParamStr(int idex) {
        //0001,31.1234567,121.1234567,1000,0,1.
        String codeParameters = (idex + 1) + "," + Latitude + "," +
                Longitude + "," + Radius + "," + (EnterFence ? "1" : "0") + "," + (ExitFence ? "1" : "0");
        // idex is zero-based, so idex 0 with enter only and Radius 1000 yields
        // "1,<lat>,<lng>,1000.0,1,0", with the radius printed as a double.
        return codeParameters;
    }

    //EEP2 code delete
    public String getDeleteEEP2ParamStr() {
        String codeParameters = "000000000000";
        return codeParameters;
    }

    //EEP2 Plus code
    public String getEEP2ParamStrPlus() {
        // Bit 6 (64) is always set, bit 3 (8) marks enter and bit 5 (32) marks exit, so enter only
        // gives 72, which is hex 48.
        int mergedFlag = 0;
        mergedFlag += (1 << 6); // 1: geofence
        mergedFlag += (EnterFence ? (1 << 3) : 0);
        mergedFlag += (ExitFence ? (1 << 5) : 0);

        // Length of shape name
        String shapeNameLen = EEP2Helper.padLeft("0", Integer.toHexString(Name.length() * 2), 2);
        // Coordinates are scaled by a million and truncated, so 31.1234567 becomes 31123456. A
        // negative value yields Integer.toHexString's eight-digit two's-complement form.
        String latStr = EEP2Helper.toBigEndianHex(EEP2Helper.padLeft("0", Integer.toHexString((int) (Latitude * 1e6)), 8));
        String lngStr = EEP2Helper.toBigEndianHex(EEP2Helper.padLeft("0", Integer.toHexString((int) (Longitude * 1e6)), 8));
        String raduisStr = EEP2Helper.toBigEndianHex(EEP2Helper.padLeft("0", Integer.toHexString((int) Radius), 8));
        // The layout is three zero bytes, then the flag, the name length, the encoded name, the
        // literal 01, and finally latitude, longitude and radius.
        String codeParameters ="000000"+ EEP2Helper.padLeft("0", Integer.toHexString(mergedFlag), 2) +
                shapeNameLen+ EEP2Helper.toHexStringPlus(Name) +"01"+latStr+lngStr+raduisStr;

        return codeParameters;
    }


    public boolean isValid() {
        // The bounds are inclusive, so latitude 90 or longitude -180 passes, while latitude 90.1
        // fails.
        if((Longitude>180||Latitude>90)||(Longitude<-180||Latitude<-90)) {
            return false;
        }else {
            return true;
        }
    }

}
