/*
 * Integer codes for the map provider, the controller screen and the control bar; showControlBar
 * compares against the control-bar codes. The fields are static but not final, so code can
 * reassign them at runtime.
 */
package com.bratara.MTSafe.map;

public class MeiMapType {

    public static int TYPE_GOOGLE = 1;
    public static int TYPE_BAIDU = 2;

    public static int TYPE_CONTROLLER_MONITOR = 0;
    public static int TYPE_CONTROLLER_HISTORY = 1;
    public static int TYPE_CONTROLLER_HISTORYRECAP = 2;
    public static int TYPE_CONTROLLER_REALTIME = 3;
    public static int TYPE_CONTROLLER_DRAWGEO = 4;

    public static int TYPE_CONTROLBAR_NONE= 0;
    public static int TYPE_CONTROLBAR_ZOOM = 1;
    public static int TYPE_CONTROLBAR_VIEW = 2;

}
