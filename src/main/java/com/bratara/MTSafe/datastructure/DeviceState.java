/*
 * Snapshot of a tracker's inputs, outputs and status: eight outputs, eight inputs, sixteen
 * vehicle-state flags, eight voltages, the alarm code, geofence data, RFID, a picture name and
 * online data.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;

public class DeviceState implements Serializable {
	/**
	 * The boxed Output and Input flags start as null, unlike the VehicleState flags, which start
	 * as false.
	 */
	public Boolean Output1;
	public Boolean Output2;
	public Boolean Output3;
	public Boolean Output4;
	public Boolean Output5;
	public Boolean Output6;
	public Boolean Output7;
	public Boolean Output8;
	public Boolean Input1;
	public Boolean Input2;
	public Boolean Input3;
	public Boolean Input4;
	public Boolean Input5;
	public Boolean Input6;
	public Boolean Input7;
	public Boolean Input8;
	public Boolean VehicleState1 = false;
	public Boolean VehicleState2 = false;
	public Boolean VehicleState3 = false;
	public Boolean VehicleState4 = false;
	public Boolean VehicleState5 = false;
	public Boolean VehicleState6 = false;
	public Boolean VehicleState7 = false;
	public Boolean VehicleState8 = false;
	public Boolean VehicleState9 = false;
	public Boolean VehicleState10 = false;
	public Boolean VehicleState11 = false;
	public Boolean VehicleState12 = false;
	public Boolean VehicleState13 = false;
	public Boolean VehicleState14 = false;
	public Boolean VehicleState15 = false;
	public Boolean VehicleState16 = false;
	public int Voltage1;
	public int Voltage2;
	public int Voltage3;
	public int Voltage4;
	public int Voltage5;
	public int Voltage6;
	public int Voltage7;
	public int Voltage8;
	public int Alarm = 0;

	public String TrackerName;
	public int GeoFenceAlarmID = -1;
	public int AlarmGeofenceIndex;
	public String RFID = "";
	public int OnlineStatus;
	public boolean CheckOnline;
	public String PictureName = "";
	public String TrackerState = "0000";
	/**
	 * Defaults to the TC68 code, 0x44 (68).
	 */
	public int DeviceTypeInt = EnumDeviceType.TC68.getValue();

	/**
	 * Copies the alarm, tracker name, RFID, picture name, tracker state, geofence alarm ID,
	 * outputs, inputs and voltages. The VehicleState flags, AlarmGeofenceIndex, OnlineStatus,
	 * CheckOnline and DeviceTypeInt keep this object's values, so the target does not receive the
	 * source's CheckOnline flag, which DeviceInfo.CheckOnlineState reads.
	 */
	public void Clone(DeviceState source) {
		Alarm = source.Alarm;
		TrackerName = source.TrackerName;
		RFID = source.RFID;
		PictureName = source.PictureName;
		TrackerState = source.TrackerState;
		GeoFenceAlarmID = source.GeoFenceAlarmID;

		Output1 = source.Output1;
		Output2 = source.Output2;
		Output3 = source.Output3;
		Output4 = source.Output4;
		Output5 = source.Output5;
		Output6 = source.Output6;
		Output7 = source.Output7;
		Output8 = source.Output8;

		Input1 = source.Input1;
		Input2 = source.Input2;
		Input3 = source.Input3;
		Input4 = source.Input4;
		Input5 = source.Input5;
		Input6 = source.Input6;
		Input7 = source.Input7;
		Input8 = source.Input8;

		Voltage1 = source.Voltage1;
		Voltage2 = source.Voltage2;
		Voltage3 = source.Voltage3;
		Voltage4 = source.Voltage4;
		Voltage5 = source.Voltage5;
		Voltage6 = source.Voltage6;
		Voltage7 = source.Voltage7;
		Voltage8 = source.Voltage8;
	}
}
