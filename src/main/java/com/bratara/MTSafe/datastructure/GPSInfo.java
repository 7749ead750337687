/*
 * One serializable GPS fix with its time, validity, position, speed, heading, receive time,
 * satellite count, altitude, HDOP, type and address.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;
import java.util.Date;

public class GPSInfo implements Serializable
{
	public Date GPSTime;
	public Boolean GPSValid;
	public double Latitude;
	public double Longitude;
	public double Speed;
	public short Direction;
	public Date ReceivedTime;
	public int SatelliteNumber;
	public int Altitude;
	public double HDOP;	
	public int Type;
	public String Address;
	
	/**
	 * Copies every field except Address, which keeps this object's value. The Date objects are
	 * shared with source rather than copied.
	 */
	public void Clone(GPSInfo source)
	{
		GPSTime = source.GPSTime;
		GPSValid = source.GPSValid;
		Latitude = source.Latitude;
		Longitude = source.Longitude;
		Speed = source.Speed;
		Direction = source.Direction;
		ReceivedTime = source.ReceivedTime;
		HDOP = source.HDOP;
		Altitude = source.Altitude;
		SatelliteNumber = source.SatelliteNumber;
		Type = source.Type;
	}
}
