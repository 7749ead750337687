/*
 * Lightweight alarm record with position, cell id and an optional cell fix. The constructor stamps
 * the current time, and Completed stays null until set.
 */
package com.bratara.MTSafe.datastructure;

import java.util.Date;

public class SimpleAlarmInfo
{
	public String Imei="";	
	public Date AlarmDate;
	public int AlarmCode;
	public double Latitude;
	public double Longitude;
	public String BaseID;
	public GSMLocationInfo  GSMInfo;
	public Boolean Completed;
	
	public SimpleAlarmInfo()
	{
		AlarmDate=new Date(System.currentTimeMillis());
		AlarmCode=0;
	}
}
