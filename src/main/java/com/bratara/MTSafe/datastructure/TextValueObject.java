/*
 * Serializable key and value string pair, both null until assigned.
 */
package com.bratara.MTSafe.datastructure;

import java.io.Serializable;

public class TextValueObject implements Serializable{
	public String Key;
	public String Value;
}
