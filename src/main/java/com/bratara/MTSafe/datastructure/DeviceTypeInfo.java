/*
 * Tracker type entry with a boxed ID that defaults to 1, a description, and an open flag that
 * defaults to true.
 */
package com.bratara.MTSafe.datastructure;

public class DeviceTypeInfo {
	public Integer TrackerTypeId = 1;
	public String TrackerTypeDes = "";
	public boolean TrackerTypeOpen = true;
}
