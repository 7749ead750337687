/*
 * Cell base station record with country code, ID, coordinates and an upload flag, all starting
 * empty, zero or false.
 */
package com.bratara.MTSafe.datastructure;

public class BaseIDInfo
{
	public String	BaseCountryCode = "";
	public String	BaseID = "";
	public double	Latitude = 0;
	public double	Longitude = 0;
	public boolean	Uploaded = false;
}
