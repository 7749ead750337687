/*
 * Pairs a device IMEI with the GPS time of its last known location.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;
import java.util.Date;

public class CompareLastLocationInfo implements Serializable {
	public String Imei = "";
	public Date LastGpsGMT = new Date(System.currentTimeMillis());

	/**
	 * Replaces the current-time default of LastGpsGMT; a null lastTime stays null.
	 */
	public CompareLastLocationInfo(String imei, Date lastTime) {
		Imei = imei;
		LastGpsGMT = lastTime;
	}
}
