/*
 * Describes one vehicle and the tracker bound to it, with status checks that read through that
 * tracker's latest report. A vehicle counts as bound only when its IMEI string is non-empty and a
 * DeviceInfo is attached, and the online, support and alarm checks all pass through that test
 * before touching Device. The no-argument constructor fills the strings with empty values, so the
 * equals call in the binding check does not meet a null IMEI.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;
import java.util.Date;

public class VehicleInfo implements Serializable {

    public String CarID;
    //车辆名称
    public String CarName;
    //车牌号码
    public String LicensePlate;

    //SN_IMEI_ID
    public String IMEINO;
    //车架识别码
    public String Vin;
    //购车日期
    public Date BoughtDate;
    //品牌
    public String CarBrand;
    //制造商
    public String CarFirm;
    //车系
    public String CarModel;
    public float FuelPrice = 0;
    //车型ID
    public int CarModelId = 0;
    //产生该车信息的用户ID
    public int CreateUserID;

    //扩展属性
    public DeviceInfo Device;
    public Boolean Selected;

    public VehicleInfo() {
        FuelPrice = 0;
        CarID = "0000";
        CarName = "";
        IMEINO = "";
        Device = null;
        Selected = false;
        LicensePlate = "";
        Vin = "";
        BoughtDate = new Date(1970, 1, 1);
    }

    public VehicleInfo(String carID, String licensePlate, String imeiNo,String vin, Date boughtDate,float fuelPrice,int carModelId) {

        FuelPrice = fuelPrice;
        CarID = carID;
        CarName = "";
        IMEINO = imeiNo;
        Device = null;
        Selected = false;
        LicensePlate = licensePlate;
        Vin = vin;
        BoughtDate = boughtDate;
        CarModelId = carModelId;
    }

    //检查是否在线状态
    public boolean CheckOnlineState() {
        return CheckBindDevice() ? Device.CheckOnlineState() : false;
    }

    //是否绑定了设备
    public boolean CheckBindDevice() {
        return !IMEINO.equals("") && Device != null;
    }

    /**
     * True only for the TC68 device type; Device must already be attached, since this method does
     * not check it.
     */
    public boolean SupportedOBD() {
        return Device.DeviceType == EnumDeviceType.TC68.getValue();
    }

    //检查设备是否可用
    public boolean CheckSupported() {
        // Usable means bound, holding a last report, and that report carrying either a GPS fix or
        // GSM base-station data.
        return this != null && CheckBindDevice() && Device.CheckHasLastData() && (Device.LastInfo.GpsInfo != null || Device.LastInfo.GSMBaseInfo != null);
    }

    public int GetVehicleAlarmCode() {
        // Yields the alarm code from the latest device state, or 0 when the vehicle is unbound or
        // the device has no last data.
        return this == null ? 0 : CheckBindDevice() && Device.CheckHasLastData() == true ? Device.LastInfo.DeviceState.Alarm : 0;
    }
}
