/*
 * Plain record of a vehicle's maintenance plan and progress. MaintenanceRemind is typed as the
 * platform resource class android.R.bool, not a primitive boolean.
 */
package com.bratara.MTSafe.datastructure;

import android.R;

import java.util.Date;

public class Maintenance
{
	
	public int maintenance_id=0;
	public int MaintenanceIndex;
	public String LicensePlate;
	public int CarID;
	public Date BoughtDate;
	public Date NextDate;
	public String Imei;
	public int DrivedJourney;// 当前已实际行驶的公里
	public int DrivedTime;// 当前已实际行驶的时间
	public float NextJourney;
	public String MaintenanceRemark;
	public R.bool MaintenanceRemind;
	public double MaintenanceFee;// 保养费用
	
	
}
