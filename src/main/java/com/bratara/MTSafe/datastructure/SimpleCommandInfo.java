/*
 * Describes one command as a description, a command code and usage tips, all set through the
 * constructor.
 */
package com.bratara.MTSafe.datastructure;

public class SimpleCommandInfo 
{
	public String CommandDesc;
	public String CommandCode;
	public String CommandTips;
	
	public SimpleCommandInfo(String CommandDesc,String CommandCode,String CommandTips)
	{
		this.CommandDesc=CommandDesc;
		this.CommandCode=CommandCode;
		this.CommandTips=CommandTips;
	}
}
