/*
 * Flat, serializable summary of one alarm for list display, with position, GPS and receive times,
 * validity, speed and read state.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;
import java.util.Date;

public class AlarmInfoSimple implements Serializable
{
	public String	Imei;
	public int	AlarmId;
	public String	DeviceName;
	public int	Code;
	public Date	GpsTime;
	public Date	ReceivedTime;
	public double	Latitude;
	public double	Longitude;
	public boolean	GpsValid = false;
	public int		Accuracy = 0;
	public int		Speed = 0;
	public int		GeoIndex;
	public boolean	Read = false;
	public String	BaseID;
	
	public AlarmInfoSimple()
	{
		
	}
	
	public AlarmInfoSimple(int alarmId,String deviceName,int code,Date gpsTime,Date receiveTime,double latitude,double longitude)
	{
		this.AlarmId = alarmId;
		this.DeviceName = deviceName;
		this.Code = code;
		this.GpsTime = gpsTime;
		this.ReceivedTime = receiveTime;
		this.Latitude = latitude;
		this.Longitude = longitude;
	}
	
	/**
	 * Copies seven fields from source into this object and returns this, so it can be chained as
	 * new AlarmInfoSimple().Clone(src). Imei, GpsValid, Accuracy, Speed, GeoIndex, Read and BaseID
	 * keep this object's own values. Both Date objects are shared with source rather than copied.
	 */
	public AlarmInfoSimple Clone(AlarmInfoSimple source)
	{
		this.AlarmId = source.AlarmId;
		this.DeviceName = source.DeviceName;
		this.Code = source.Code;
		this.GpsTime = source.GpsTime;
		this.ReceivedTime = source.ReceivedTime;
		this.Latitude = source.Latitude;
		this.Longitude = source.Longitude;
		return this;
	}
	
}
