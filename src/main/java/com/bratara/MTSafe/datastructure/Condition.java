/*
 * Query filter with a time range, paging (start 0, page size 20), ordering, language, speed, time
 * zone and device.
 */
package com.bratara.MTSafe.datastructure;

import java.util.Date;

public class Condition {
	public Date FromTime = new Date();
	/**
	 * Refers to the same Date object as FromTime until one of them is reassigned, so setTime on
	 * either changes both.
	 */
	public Date ToTime = FromTime;
	public String TrackerName = "";
	public int StartIndex = 0;
	public int PageSize = 20;
	public String AlarmEvent = "";
	public int Order = 0;
	public int LanguageID = 0;
	public int Speed = 0;
	public int TimeZone = 0;
	public String Imei = "";
}
