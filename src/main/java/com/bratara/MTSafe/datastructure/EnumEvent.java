/*
 * Event codes with numeric values; input presses and releases, state changes, reports and call
 * actions each sit in their own range.
 */
package com.bratara.MTSafe.datastructure;

public enum EnumEvent {

	/**
	 * Each release code is the matching press code plus 8, so 1 becomes 9 and 5 becomes 13.
	 */
	SOSButton_Pressed_Input1_Active(1), ButtonB_Pressed_Input2_Active(2), ButtonC_Pressed_Input3_Active(
			3), Input4_Active(4), Input5_Active(5), SOSButton_Released_Input1_InActive(
			9), ButtonB_Released_Input2_InActive(10), ButtonC_Released_Input3_InActive(
			11), Input4_InActive(12), Input5_InActive(13),

	LowBattery(17), LowExternalPower(18), OverSpeed(19), EnterGeofence(20), ExitGeofence(
			21), ExternalPowerOn(22), ExternalPowerOff(23), EnterGPSBlindAlarm(
			24), ExitGPSBlindAlarm(25), EnterSleep(26), ExitSleep(27), GPSAntennaCut(
			28), TurnOnAlarm(29), HeartbeatReport(30), Veer_report(31), DistanceIntervalReport(
			33), CurrentLocationReport(34), TimeIntervalReport(35), TowAlarm(36), RFID(
			37),

	/**
	 * Call codes run from 0x41 (65) to 0x49 (73). Among the report codes, no constant has the
	 * value 32.
	 */
	SOSCall(0x41), Input2Call(0x42), Input3Call(0x43), Input4Call(0x44), Input5Call(
			0x45), 
	RejectIncomingCall(0x46), ReportLocationCalling(0x47), AutoAnswerIncoming(
			0x48), Listenin(0x49);

	// 定义私有变量
	private final int value;

	// 构造函数，枚举类型只能为私有
	private EnumEvent(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

}
