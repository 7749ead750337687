/*
 * Alarm codes, each constant exposing its numeric code through getValue.
 */
package com.bratara.MTSafe.datastructure;

public enum EnumAlarm {
	NoAlarm(0), SOSButton_Pressed_Input1_Active(1), ButtonB_Pressed_Input2_Active(
			2), ButtonC_Pressed_Input3_Active(3), Input4_Active(4), Input5_Active(
			5),

	/**
	 * Names shared with EnumEvent carry different numbers here; LowBattery is 16 here and 17
	 * there, so codes from the two enums must not be mixed.
	 */
	LowBattery(16), OverSpeed(17), MovementAlarm(18), GeoFenceAlarm(19), TurnOnAlarm(
			20), EnterGPSBlindAlarm(21), ExitGPSBlindAlarm(22),

	/**
	 * Each release code is its press code plus 48: SOSButton goes from 1 to 49, and Input5 from 5
	 * to 53.
	 */
	SOSButton_Released_Input1_InActive(49), ButtonB_Released_Input2_InActive(
			50), ButtonC_Released_Input3_InActive(51), Input4_InActive(52), Input5_InActive(
			53),

	External_power_cut_alarm(80), Veer_report(82), GPS_Antenna_Cut(83), Low_External_Power(
			105), GeoFenceInAlarm(112), GeoFenceOutAlarm(113), External_Power_On(
			114), External_Power_Off(115), EnterSleep(116), ExitSleep(117), Antenna_Thefted(
			118), Crashed(119), HeartBeat(120), DistanceReport(121), DemondReport(
			122), IntervalReport(123), Tow(124), RFID(125), FallDown(126), PictureTaken(
			127);

	// 定义私有变量
	private final int value;

	// 构造函数，枚举类型只能为私有
	private EnumAlarm(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

}
