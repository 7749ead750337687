/*
 * Serializable vehicle profile that links car details, fuel price and owner user ID to a tracker
 * IMEI and its DeviceInfo.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;
import java.util.Date;

public class CarInfo implements Serializable {
	public String	CarID;
	public String	CarName;
	public String	CarFirm;
	public String	CarBrand;
	public String	CarModel;
	public String	LicensePlate;
	public Date		BoughtDate;
	public String	TrackerName;
	public float	FuelPrice;
	public String	IMEINO;
	public int		UserID;
	public DeviceInfo Device;
	/**
	 * 68 equals 0x44, the value of EnumDeviceType.TC68.
	 */
	public int DeviceType = 68;
}
