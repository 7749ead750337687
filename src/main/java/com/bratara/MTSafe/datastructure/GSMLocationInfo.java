/*
 * Holds one cell-based position fix with its address and upload flag. isValid accepts either the
 * explicit flag or any nonzero coordinate, and Clone copies a fix into an existing instance.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;

public class GSMLocationInfo implements Serializable{
	
	public String BaseID;// mcc,mnc,lac,ci
	public String Imei;
	public double Latitude;// decimal format
	public double Longitude;// decimal format
	public int Altitude;// m
	public double Accuracy;// length
	public int Altitude_Accuracy;// m
	public GSMAddress Address;
	public boolean Uploaded;
	
	private boolean valid=false;
	
	public GSMLocationInfo()
	{
		BaseID="";
		Imei="";
		Address=new GSMAddress();
	}

	public boolean isValid()
	{
		// If the flag is unset, lat 0 with lng 0 gives false, while lat 0 with lng 121 gives true.
		return valid||Latitude!=0||Longitude!=0;
	}

	public void setValid(boolean _valid)
	{
		valid=_valid;
	}
	
	/**
	 * BaseID and Imei are left as they are, and Address ends up shared with the source.
	 */
	public void Clone(GSMLocationInfo source)
	{
		Latitude = source.Latitude;
		Longitude =source.Longitude;
		Altitude = source.Altitude;
		Accuracy = source.Accuracy;
		Altitude_Accuracy = source.Altitude_Accuracy;
		Address = source.Address;
		Uploaded = source.Uploaded;
		valid=source.valid;
	}
}
