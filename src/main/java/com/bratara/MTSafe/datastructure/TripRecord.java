/*
 * One trip's total odometer reading, total fuel consumption and time.
 */
package com.bratara.MTSafe.datastructure;

import java.util.Date;

public class TripRecord
{
	public double TotalOdoMeter;
	public double TotalFuelConsumption;
	public Date TripDateTime;
	
}
