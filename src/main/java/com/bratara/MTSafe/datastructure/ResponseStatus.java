/*
 * Response holder with a status code plus reply text, command, Imei and name, defaulting to 0 and
 * empty strings.
 */
package com.bratara.MTSafe.datastructure;

public class ResponseStatus
{
	public int Status = 0;
	public String ResponseText = "";
	public String ResponseCommand = "";
	public String Imei = "";
	public String  Name = "";

	public ResponseStatus() {
	}
}
