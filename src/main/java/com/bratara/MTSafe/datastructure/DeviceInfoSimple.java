/*
 * Minimal serializable device record: IMEI, remark, name, phone number, type and password.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;

public class DeviceInfoSimple implements Serializable
{
	public String ImeiNo;
	public String Remark;
	public String Name;
	public String PhoneNo;
	public int DeviceType;
	public String Password;
	
	public DeviceInfoSimple()
	{
		
	}
	
	/**
	 * Sets every field except Name, which stays null.
	 */
	public DeviceInfoSimple(String remark,String phoneNo,String password,String imeiNo,int deviceType)
	{
		this.Remark = remark;
		this.PhoneNo = phoneNo;
		this.DeviceType = deviceType;
		this.Password = password;
		this.ImeiNo = imeiNo;
	}
}
