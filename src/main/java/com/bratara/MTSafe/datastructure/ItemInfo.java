/*
 * Serializable pair of an integer id and a display name.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;

public class ItemInfo implements Serializable{
	public ItemInfo(int id,String name)
	{
		Id=id;
		Name=name;
	}

	public int Id;
	public String Name;
	
}
