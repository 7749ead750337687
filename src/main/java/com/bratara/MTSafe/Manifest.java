/*
 * Holds string constants for two custom permission names used by the app.
 */
package com.bratara.MTSafe;

public final class Manifest {
	public static final class permission {
		public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
		public static final String MAPS_RECEIVE = "com.obd2.view.permission.MAPS_RECEIVE";
	}
}
