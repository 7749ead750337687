/*
 * Pairs a latitude and longitude offset with the coordinates it applies to. Constructors set
 * either the offset alone or both, leaving the rest zero.
 */
package com.bratara.MTSafe.datastructure;

public class Offset {
	public double LatOffset = 0;
	public double LngOffset = 0;
	public double Latitude = 0;
	public double Longitude = 0;

	public Offset() {
	}

	public Offset(double latOffset, double lngOffset) {
		LatOffset = latOffset;
		LngOffset = lngOffset;
	}

	public Offset(double latOffset, double lngOffset, double lat, double lng) {
		LatOffset = latOffset;
		LngOffset = lngOffset;
		Latitude = lat;
		Longitude = lng;
	}
}
