/*
 * One point of a location history: its times, stop flag and stop duration, position, speed,
 * direction, radius and address.
 */
package com.bratara.MTSafe.datastructure;

import java.util.Date;

public class SimpleLocationInfo
{
	public Date GpsTime;// 位置时间
	public String GTime;// 更新时间
	public int StopTime;//停车时间
	public double Latitude;
	public double Longitude;
	public double Speed;
	public int Direction;
	public double Raduis;
	public String Address;
	public boolean Stop;
	
}
