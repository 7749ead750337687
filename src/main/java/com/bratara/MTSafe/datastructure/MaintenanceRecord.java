/*
 * Serializable record of one completed maintenance visit: its date, fee, options performed, place
 * and remark for a device.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;
import java.util.Date;

public class MaintenanceRecord implements Serializable
{
	
	public int MaintenanceId;
	public String ImeiNo;
	public Date MaintenanceDate;
	public double MaintenanceFee;
	public String MaintenanceOptions;
	public String MaintenanceAddress;
	public String MaintenanceRemark;
	
	
	
}
