/*
 * Declares a public class with an empty body and no members of its own.
 */
package com.bratara.MTSafe.common;

public class ASCIIEncoding
{
}
