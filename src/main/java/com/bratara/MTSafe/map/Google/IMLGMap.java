/*
 * Declares the operations a Google map screen offers: camera moves and zoom, drawing track lines,
 * device markers and history points, controls for replaying a history track, tool switching, and
 * adding live tracking points one location at a time.
 */
package com.bratara.MTSafe.map.Google;

import com.bratara.MTSafe.datastructure.DeviceInfo;
import com.bratara.MTSafe.datastructure.LocationInfo;
import com.bratara.MTSafe.map.EnumToolType;

import java.util.List;

public interface IMLGMap {
    //地图功能
    void locateTo(double x, double y);

    void panTo(double x, double y);

    void mapZoomIn();

    void mapZoomOut();

//物品显示
    void showTrackLine(List<LocationInfo> points, boolean needClear);

    void showDeviceInMap(LocationInfo lastInfo, DeviceInfo deviceInfo);

    void showHistoryPoint(final List<LocationInfo> points);

//历史轨迹回放控制
    void Stop();

    void GoToFirst();

    void SpeedUp();

    void SlowDown();

    void Continue();

    void GoToLast();

    void Pause();

//其他
    boolean changeTool(EnumToolType type);

    void addRealtimeTrackingPoint(LocationInfo lastInfo);

    void refreshMap();



}
