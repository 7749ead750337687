/*
 * Grid cell model that pairs an id, a label and a bitmap with an optional click listener. toString
 * returns the label, so widgets that render items through toString show it.
 */
package com.bratara.MTSafe.datastructure;

import android.graphics.Bitmap;
import android.view.View;

public class GridItem {
	private Bitmap logo;
	private String text;
	private String autoId;
	View.OnClickListener clickListener=null;
	
	/**
	 * The no-arg form sets id and text to empty strings and leaves logo and listener null.
	 */
	public GridItem() {
		this.autoId="";
		this.text="";
	}
	
	public GridItem(String id,String _text, Bitmap _logo) {
		this.logo = _logo;
		this.text=_text;
		this.autoId=id;
	}
	public GridItem(String id,String _text, Bitmap _logo,View.OnClickListener cl) {
		this.logo = _logo;
		this.text=_text;
		this.clickListener=cl;
		this.autoId=id;
	}
	
	public String toString()
	{
		return this.text;
	}
	
	public Bitmap getLogo()
	{
		return this.logo;
	}
	public String getText()
	{
		return this.text;
	}
	public String getId()
	{
		return this.autoId;
	}
	public void setLogo(Bitmap drawable)
	{
		this.logo=drawable;
	}
	
	public View.OnClickListener getClickEvent()
	{
		return this.clickListener;
	}
}
