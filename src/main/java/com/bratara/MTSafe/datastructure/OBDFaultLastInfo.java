/*
 * Serializable record of a vehicle's latest OBD fault: where and when it occurred, whether it was
 * checked, and its fault and freeze descriptions.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;
import java.util.Date;

public class OBDFaultLastInfo implements Serializable
{
  public int AutoID = 0;
  public String Imei = null;
  public String CarName = null;
  public float Latitude = 0;
  public float Longitude = 0;
  public Date OccurTime = null;
  public boolean Checked = false;
  public String FaultDesc = null;
  public String FreezeDesc = null;
  public String FaultOccurLocation = "";
}
