/*
 * Maintenance plan settings for one device. The constructor zeroes the numeric fields and leaves
 * the dates, strings and the android.R.bool-typed MaintenanceRemind null.
 */
package com.bratara.MTSafe.datastructure;

import android.R;

import java.util.Date;

public class MaintenanceSetting
{
	
	public int AutoID;
	public String ImeiNO;
	public double MaintenanceFee;
	public double MaintenanceJourney;
	public Date MaintenanceDate;
	public Date MaintenanceRecordTime;
	public R.bool MaintenanceRemind;
	public int MaintenanceIndex;
	public String MaintenanceRemarks;
	
	public MaintenanceSetting(){
		this.AutoID = 0;
		this.MaintenanceFee = 0.0;
		this.MaintenanceJourney = 0.0;
		this.MaintenanceIndex = 0;
	}
	
	
	
	
}
