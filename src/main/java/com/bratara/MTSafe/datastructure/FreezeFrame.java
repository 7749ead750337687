/*
 * Pairs one alarm record with a list of OBDStreamInfo entries; both stay null until assigned.
 */
package com.bratara.MTSafe.datastructure;

import java.util.ArrayList;

public class FreezeFrame 
{
	public AlarmInfo AlarmInfo;
	public ArrayList<OBDStreamInfo> StreamInfo;
}
