/*
 * Outcome of an operation, held as a success flag, a message and a string value.
 */
package com.bratara.MTSafe.datastructure;

public class ResultInfo
{
	public boolean state;
	public String message;
	public String value;
}
