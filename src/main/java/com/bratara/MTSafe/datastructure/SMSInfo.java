/*
 * One text message between two SIM numbers for a tracker, whose recordTime is a java.sql.Date.
 */
package com.bratara.MTSafe.datastructure;

import java.sql.Date;

public class SMSInfo
{
	public String fromSIM="";
	public String toSIM="";
	public boolean fromTo=false;//发->
	public String TrackerID="";
	public String Body="";
	public Date recordTime;
}
