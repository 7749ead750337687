/*
 * Serializable id and name pair. The no-arg form leaves Id at 0 and Name null.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;

public class SimpleTypeInfo implements Serializable {
	public SimpleTypeInfo(int id,String name)
	{
			Id=id;
			Name=name;
	}
	
	public SimpleTypeInfo()
	{
		
	}
	public int Id;
	public String Name;
}
