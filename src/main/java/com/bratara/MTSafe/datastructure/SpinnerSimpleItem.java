/*
 * Spinner entry that pairs a label with an arbitrary value, an optional click listener and a
 * selection flag. toString returns the label, so the entry displays directly.
 */
package com.bratara.MTSafe.datastructure;

import android.view.View;

import java.io.Serializable;

public class SpinnerSimpleItem implements Serializable{
	private Object value;
	private String text;
	View.OnClickListener clickListener=null;
	public boolean Selected=false;

	public SpinnerSimpleItem() {
		// With the no-arg form the value is the boxed Integer 0, not null, so callers that cast
		// getValue must expect an Integer.
		this.value=0;
		this.text="";
	}
	
	public SpinnerSimpleItem(String _text, Object _value) {
		this.value = _value;
		this.text=_text;
	}
	
	public SpinnerSimpleItem(String _text, Object _value,View.OnClickListener cl) {
		this.value = _value;
		this.text=_text;
		this.clickListener=cl;
	}
	
	public String toString()
	{
		return this.text;
	}
	
	public Object getValue()
	{
		return this.value;
	}
	public String getText()
	{
		return this.text;
	}
	
	public View.OnClickListener getClickEvent()
	{
		return this.clickListener;
	}
}
