/*
 * Serializable menu entry that holds an index, a label and the click listener to run. The no-arg
 * form leaves all three unset.
 */
package com.bratara.MTSafe.datastructure;

import android.view.View;

import java.io.Serializable;

public class MenuInfo implements Serializable {

	public MenuInfo(int index,String name,View.OnClickListener clickListener)
	{
		this.Id=index;
		this.Name=name;
		this.ClickListener=clickListener;
	}

	public MenuInfo()
	{
		
	}
	
	public int Id;
	public String Name;
	public View.OnClickListener ClickListener;
}
