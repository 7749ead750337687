/*
 * Serializable address split into country, region, county, city and street.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;

public class GSMAddress implements Serializable
{
	public String Country;
	public String Region;
	public String County;
	public String City;
	public String Street;
}
