/*
 * Holds one page of a paged list: its page number, the total count and the payload.
 */
package com.bratara.MTSafe.datastructure;

//分页列表结果
public class ListResult<T> {
	public int currentpage;
	public int totalcount;
	public T result;
}
