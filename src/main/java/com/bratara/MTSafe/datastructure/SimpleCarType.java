/*
 * Car model entry with id, maker, brand, model, name and brand image URL, defaulting to 0 or
 * empty.
 */
package com.bratara.MTSafe.datastructure;

public class SimpleCarType
{
  public int CarModelId = 0;
  public String CarFirm = "";
  public String CarBrand = "";
  public String CarModel = "";
  public String CarName = "";
  public String BrandImageUrl = "";
}
