/*
 * Request to send a command code and parameter to the device with the given IMEI, tagged with the
 * client language.
 */
package com.bratara.MTSafe.datastructure;

public class CommandInfo {
	public String ClientLanguage;
	public String ImeiNO;
	public String CommandCode;
	public String CommandParameter;

	/**
	 * Sets every field to an empty string so that none is null.
	 */
	public CommandInfo() {
		ImeiNO = "";
		CommandCode = "";
		CommandParameter = "";
		ClientLanguage = "";
	}

	/**
	 * The Imei argument is stored in ImeiNO.
	 */
	public CommandInfo(String Imei, String CommandCode,
			String CommandParameter, String ClientLanguage) {
		ImeiNO = Imei;
		this.CommandCode = CommandCode;
		this.CommandParameter = CommandParameter;
		this.ClientLanguage = ClientLanguage;
	}
}
