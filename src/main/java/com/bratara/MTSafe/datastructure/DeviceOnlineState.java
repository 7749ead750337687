/*
 * Serializable holder that pairs a device IMEI with its online flag and an integer online sign.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;

public class DeviceOnlineState implements Serializable {
	public String ImeiNo;
	public boolean OnlineState;
	public int OnlineStateSign;
}
