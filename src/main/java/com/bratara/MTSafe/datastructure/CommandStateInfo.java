/*
 * Tracks the outcome of a command sent to one device. Status codes are kept as constants, and a
 * static mapping turns a status into a string resource ID for display.
 */
package com.bratara.MTSafe.datastructure;

import com.bratara.MTSafe.R;

public class CommandStateInfo {
	public String Name = "";
	/**
	 * Starts at 0, which is RESPONSE_STATE_SENDING.
	 */
	public int Status = 0;
	public String ResponseText = "";
	/**
	 * No constructor sets this field, so it stays null until it is assigned.
	 */
	public String ResponseCommand;
	public String Imei = "";
	public boolean Selected = false;

	public static final int RESPONSE_STATE_SENDING = 0;
	public static final int RESPONSE_STATE_SUCCEED = 1;
	public static final int RESPONSE_STATE_DO_NOTHING = 2;
	public static final int RESPONSE_STATE_CANCEL = -3;
	public static final int RESPONSE_STATE_OVERTIME = -2;
	public static final int RESPONSE_STATE_OFFLINE = -1000;
	public static final int RESPONSE_STATE_FAILDE = -100;
	public static final int RESPONSE_STATE_NOPERMISSION = -989;

	public CommandStateInfo() {
		Status = 0;
		ResponseText = "";
		Imei = "";
		Selected = false;
	}

	public CommandStateInfo(String Imei, int state) {
		Status = state;
		ResponseText = "";
		this.Imei = Imei;
		Selected = false;
	}

	public CommandStateInfo(String responseText) {
		Status = 0;
		ResponseText = responseText;
		Imei = "";
		Selected = false;
	}

	/**
	 * Any state without its own case falls back to response_sending. That covers CANCEL (-3),
	 * DO_NOTHING (2), NOPERMISSION (-989) and unknown codes, so, for example, -3 shows the sending
	 * text.
	 */
	public static int getResponseTextResourceId(int responseState) {
		int rst = R.string.response_sending;

		switch (responseState) {
		case RESPONSE_STATE_FAILDE:
			rst = R.string.response_failed;
			break;
		case RESPONSE_STATE_OFFLINE:
			rst = R.string.response_state_offline;
			break;
		case RESPONSE_STATE_OVERTIME:
			rst = R.string.response_state_overtime;
			break;
		case RESPONSE_STATE_SENDING:
			rst = R.string.response_sending;
			break;
		case RESPONSE_STATE_SUCCEED:
			rst = R.string.response_succeed;
			break;
		default:
			break;
		}

		return rst;
	}
}
