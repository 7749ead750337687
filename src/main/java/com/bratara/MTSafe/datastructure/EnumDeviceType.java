/*
 * Tracker model codes returned by getValue. Most run from 1 to 8, while TC68 is 0x44 (68) and
 * TC68S is 0x13 (19).
 */
package com.bratara.MTSafe.datastructure;

public enum EnumDeviceType {
	MT80(0x01), MT88(0x02), MVT600(0x03), MVT100(0x04), MVT340(0x05), MVT380(
			0x06), MT90(0x07), T1(0x08), TC68(0x44), TC68S(0x13);

	private int value;

	EnumDeviceType(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
