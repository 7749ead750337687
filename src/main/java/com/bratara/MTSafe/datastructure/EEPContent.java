/*
 * One EEP parameter entry with its address, read/write status, actual and defined lengths, and its
 * value as a string; DeviceInfo decodes the password entry's value from hex.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;

public class EEPContent implements Serializable {
	public String EEPAddress;
	public String EEPWriteReadStatus;
	public int EEPLength;
	public int EEPDefinedLength;
	public String EEPParamValue;
}
