/*
 * Names the map tool modes: plain panning, plus geofence alarms for entry, exit or both.
 */
package com.bratara.MTSafe.map;

public enum EnumToolType {
    Pan,
    GeoFence_OutAlarm,
    GeoFence_InAlarm,
    Radius_GeoFence_InAlarm,
    Radius_GeoFence_OutAlarm,
    Radius_GeoFence_InOutAlarm,
}
