/*
 * HTTP method choices with explicit codes 0 to 3. Because each code is fixed in getValue rather
 * than taken from ordinal, reordering the constants leaves the codes unchanged.
 */
package com.bratara.MTSafe.datastructure;

public enum EnumHttpControlType {
	Get(0), Put(1), Delete(2), Post(3);

	// 定义私有变量
	private final int value;

	// 构造函数，枚举类型只能为私有
	private EnumHttpControlType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

}
