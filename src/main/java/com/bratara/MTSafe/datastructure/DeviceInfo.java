/*
 * Describes one tracker: identity, password, SIM and APN settings, icons, its last location and
 * its EEP parameter list. The online helpers read LastInfo, and a sleep flag in its hex protocol
 * data takes priority over the CheckOnline flag. The password check compares DevicePassword with
 * the password entry in EEPParams and adopts that entry when the two differ.
 */
package com.bratara.MTSafe.datastructure;

import com.bratara.MTSafe.common.DateTools;
import com.bratara.MTSafe.common.EEP2Helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceInfo implements Serializable {
	public String DeviceID = "";
	public String SN_IMEI_ID = "";
	public String DeviceName = "";
	public String DevicePassword = "";
	public String FirmWareVersion;
	public String NewFirmWareVersion;
	public String UserAccount;
	public String Remark;
	public String DeviceSIMNO = "";
	public String APNName;
	public String APNAccount;
	public String APNPassword;
	public int DeviceType = EnumDeviceType.TC68.getValue();
	public byte[] DeviceIcon;
	public String DeviceIconName;
	public byte[] DeviceIconCompass = null;
	public LocationInfo LastInfo = null;
	public List<EEPContent> EEPParams = new ArrayList<EEPContent>();

	public DeviceInfo() {
		LastInfo = new LocationInfo();
		EEPParams = new ArrayList<EEPContent>();
	}
	
	/**
	 * Checks the sleep flag (0x80) in the hex value of LastInfo.ProtocalData.
	 * @return Boolean
	 */
	private boolean isEnterSleep() {
		boolean rst = false;
		if (LastInfo != null) {
			if (LastInfo.ProtocalData != null
					&& (!LastInfo.ProtocalData.equals(""))) {
				// Parses the data as hex: "80" gives 128 and "180" gives 384, both with bit 0x80
				// set, so the device counts as asleep. "7F" (127) does not. A non-hex string makes
				// parseInt throw NumberFormatException.
				int protocolFlags = Integer.parseInt(LastInfo.ProtocalData, 16);
				if ((protocolFlags & 0x80) == 128) {
					rst = true;
				}
			}
		}
		return rst;
	}

	public boolean CheckHasLastData() {
		if (LastInfo != null && LastInfo.GpsInfo != null) {
			return true;
		}
		return false;
	}

	public boolean CheckOnlineState() {
		if (LastInfo != null) {
			return LastInfo.DeviceState.CheckOnline;
		}

		return false;
	}

	/**
	 * Returns 100 when the device is awake and online, 1 when it is asleep with recent data, and 0
	 * otherwise. While the device is asleep, CheckOnline is not consulted.
	 */
	public int CheckOnlineStateSign() {
		int rst = 0;
		if (LastInfo != null) {
			// 是否处于休眠状态？
			if (isEnterSleep()) {
				// 休眠时，60 分钟内收到过数据仍视为在线
				if (DateTools.dateDiff(LastInfo.GpsInfo.ReceivedTime,
						DateTools.getNow()) < 60) {
					rst = 1;
				}
			} else {
				if (CheckOnlineState()) {
					rst = 100;
				}
			}
		}
		return rst;
	}

	/**
	 * Requires a non-null source.LastInfo. Builds a fresh LastInfo that holds only the IMEI, and
	 * leaves the APN fields, firmware fields and EEPParams unchanged.
	 */
	public void CloneDevice(DeviceInfo source) {
		DeviceID = source.DeviceID;
		DeviceName = source.DeviceName;
		DevicePassword = source.DevicePassword;
		DeviceSIMNO = source.DeviceSIMNO;
		DeviceType = source.DeviceType;
		DeviceIcon = source.DeviceIcon;
		DeviceIconCompass = source.DeviceIconCompass;
		Remark = source.Remark;
		LastInfo = new LocationInfo();
		LastInfo.SN_IMEI_ID = source.LastInfo.SN_IMEI_ID;
	}

	/**
	 * Copies location data into the existing LastInfo, which must not be null.
	 */
	public void Clone(DeviceInfo source) {
		LastInfo.Clone(source.LastInfo);
	}

	public boolean isDevicePasswordEqualsEEP2Password() {
		String eepDevicePassword = "";
		// Stops at the first password entry. If decoding fails, the password stays empty.
		for (EEPContent _eepContent : EEPParams) {
			if (EEP2Helper.CODE_TRACK_PASSWORD.equals(_eepContent.EEPAddress)) {
				try {
					eepDevicePassword = EEP2Helper
							.hex2Unicode(_eepContent.EEPParamValue);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
		boolean result;
		// An empty EEP password counts as a match. On a mismatch, DevicePassword takes the EEP
		// value and the method returns false, so a second call returns true.
		result = (DevicePassword.equals(eepDevicePassword) || eepDevicePassword
				.equals(""));
		if (!result) {
			DevicePassword = eepDevicePassword;
		}

		return result;
	}
}
