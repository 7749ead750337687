/*
 * Plain record for one OBD stream entry: its id, fault text, four code parts, unit and main code.
 */
package com.bratara.MTSafe.datastructure;

public class OBDStreamInfo {
	public int StreamID;
	public String OBDCodeFault;
	public String OBDCode1;
	public String OBDCode2;
	public String OBDCode3;
	public String OBDCode4;
	public String CodeUnit;
	public String MainOBDCode;
}
