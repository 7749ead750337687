/*
 * Parameters of one car model: names, tank size, maximum RPM, several fuel-consumption figures,
 * maintenance data, fuel type and image URL. Every field starts as an empty string or zero, so
 * none is null.
 */
package com.bratara.MTSafe.datastructure;

public class CarTypePrameters
{
	public int CarModelID = 0;
	public String CarFirm = "";
	public String CarBrand = "";
	public String CarModel = "";
	public String CarName = "";
	public float FuelSize = 0;
	public int MaxRpm = 0;
	public float TotalOilWear = 0;
	public float EcoOilWear = 0;
	public float NetOilWear = 0;
	public float GovOilWear = 0;
	public String FirstMantJourney = "";
	public String MantCycle = "";
	public int FuelType = 0;
	public String ImgURL = "";
}
