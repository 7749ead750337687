/*
 * Service names, each exposed as a string through getValue.
 */
package com.bratara.MTSafe.datastructure;

public enum EnumServiceType
{
	User("User"), 
	Vehicle("Vehicle"), 
	History("History"), 
	Command("Command"), 
	Alarm("Alarm"), 
	/**
	 * Constant names need not match their values: UpdateAPK gives "Update" and Address gives
	 * "GeoAddress", so use getValue, not name().
	 */
	UpdateAPK("Update"), 
	Map("Map"), 
	Address("GeoAddress"), 
	Log("Log"), 
	Statistics("Statistics"), 
	GSM("GSM"), 
	Tracker("Tracker");

	// 定义私有变量
	private final String value;

	public String getValue()
	{
		return value;
	}

	EnumServiceType(String value)
	{
		this.value = value;
	}
}
