/*
 * Serializable ID and name pair for a car type, built either with both values or empty.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;

public class CarTypeInfo implements Serializable {
	public int Id;
	public String Name;
	
	public CarTypeInfo(int id,String name)
	{
		this.Id = id;
		this.Name = name;
	}
	
	public CarTypeInfo()
	{
		
	}
}
