/*
 * Plain record of one OBD fault code, its code parts, display text, type and fault text.
 */
package com.bratara.MTSafe.datastructure;

public class OBDFaultInfo
{
	public int Obd_Fault_Id;
	public String Obd_Code1;
	public String Obd_Code2;
	public String Obd_Code;
	public String Obd_Code_Total;
	public String Code_Display;
	public int Obd_Type;
	public String Code_Fault;
}
