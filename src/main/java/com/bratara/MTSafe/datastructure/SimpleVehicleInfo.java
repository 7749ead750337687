/*
 * Serializable vehicle summary that links a car to a device IMEI, with defaults for model, plate,
 * VIN, purchase date, creator, device password and fuel price.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;
import java.util.Date;

public class SimpleVehicleInfo implements Serializable
{
  public String CarId = "0";
  public String CarName = "";
  public String IMEINO = "";
  public int CarModelId = 1;
  public String LicensePlate = "";
  public String Vin = "";
  public Date BoughtDate = new Date(1970, 1, 1);
  public int CreateUserId = 0;
  public String DevicePassword;
  public float FuelPrice = (float) 0.00;
}
