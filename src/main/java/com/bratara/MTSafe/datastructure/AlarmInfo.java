/*
 * Holds one alarm report from a tracker: device identity, alarm code, raw data, signal and base
 * station, trip figures, and nested GPS and device-state records.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;

public class AlarmInfo implements Serializable {
	public String	Iemi;
	public String	CarName;
	public int		CodeID;
	public Boolean	Completed;
	public String	Code;
	public String	Data;
	public int		GSMSignal;
	public String	BaseID;
	public String	Location;
	public int		Journey;
	public int		Runtime;
	public GPSInfo	GpsInfo;
	public DeviceState	DeviceState;
	
	public AlarmInfo()
	{
		Iemi = "";
		Completed = false;
		Code = "";
		Data = "";
		BaseID = "";
		GpsInfo = new GPSInfo();
		DeviceState = new com.bratara.MTSafe.datastructure.DeviceState();
	}
	
	/**
	 * Sets only the four given fields, so Completed, Code, Data, BaseID and DeviceState stay null
	 * here, unlike with the no-argument constructor.
	 */
	public AlarmInfo(String Iemi,int codeId,GPSInfo gpsInfo,String carName)
	{
		this.Iemi = Iemi;
		this.CodeID = codeId;
		this.GpsInfo = gpsInfo;
		this.CarName = carName;
	}
}
