/*
 * Serializable trip summary: start and end times and coordinates, average fuel consumption,
 * odometer, average and maximum speed, and time taken.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;
import java.util.Date;

public class FuelOdometerInfo implements Serializable
{
	public Date StartDateTime;
	public Date EndDateTime;
	public double AverageFuelConsumption;
	public double OdoMeter;
	public double StartLatitude;
	public double StartLongitude;
	public double EndLatitude;
	public double EndLongitude;
	public int AverageSpeed;
	public int MaxSpeed;
	public int TimeConsum;
}
