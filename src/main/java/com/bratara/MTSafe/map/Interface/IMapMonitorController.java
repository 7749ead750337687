package com.bratara.MTSafe.map.Interface;

import com.bratara.MTSafe.datastructure.AlarmInfoSimple;
import com.bratara.MTSafe.datastructure.LocationInfo;

import java.util.List;

/**
 * Live vehicle monitoring. It adds vehicle, alarm and geofence handling on top of
 * IMapBaseController.
 */
public interface IMapMonitorController extends IMapBaseController {

    /**
     * This is separate from isValidMap, which is inherited from IMapBaseController. An
     * implementation may answer the two differently.
     */
    boolean isValid();

    /**
     * 在地圖上打開車輛
     * @param lastLocationInfo lastLocation
     * @param showInformation //是否要打開信息窗內容
     * */
    void showOneVehicleOnMap(LocationInfo lastLocationInfo, boolean showInformation);

    /**
     * 在地圖上打開車輛
     * @param lastLocationInfo 車輛資訊
     * @param showInformation 開啟訊息窗 true 為 開啟 false為關閉
     * @param resourceId 更改大頭針圖標
     * */
    void showOneVehicleOnMap(LocationInfo lastLocationInfo, boolean showInformation, float resourceId);

    /**
     * 在地圖上打開車輛
     * @param lastLocationInfo 車輛資訊
     * @param showInformation 開啟訊息窗 true 為 開啟 false為關閉
     * @param resourceId 更改大頭針圖標
     * @param panTo 视角移动到标注点
     */
    void showOneVehicleOnMap(LocationInfo lastLocationInfo, boolean showInformation, float resourceId, boolean panTo);

    /**
     * 在地圖上打開車輛
     * @param lastLocationInfo 車輛資訊
     * @param showInformation 開啟訊息窗 true 為 開啟 false為關閉
     * @param resourceId 更改大頭針圖標
     * @param title 大頭針名字
     */
    void showOneVehicleOnMap(LocationInfo lastLocationInfo, boolean showInformation, float resourceId, String title);

    /**
     * 在地圖上打開事件
     * @param alarmInfoSimple 事件資訊
     * @param showInformation 開啟訊息窗 true 為 開啟 false為關閉
     * */
    void showOneAlarmMarker(AlarmInfoSimple alarmInfoSimple, boolean showInformation);

    /**
     * 移除圖上車輛
     * @param list 車輛陣列
     * */
    void removeVehiclesOnMap(List<LocationInfo> list);

    /**
     * 顯示車輛
     * @param list 車輛列表
     * @param reset 重置目前標註
     * */
    void showVehiclesOnMap(List<LocationInfo> list, boolean reset);

    /**
     * 透過IMEI 顯示車輛
     * @param imei 在車輛列表找到指定車輛
     * */
    void showVehicleByImei(String imei);

    /**
     * 更新車輛
     * @param locationInfo 車輛資訊
     * */
    void updateVehicle(LocationInfo locationInfo);

    /**
     * 更新車輛列表
     * @param list 車輛列表
     * */
    void updateVehicles(List<LocationInfo> list);

    /**
     * 是否更新車輛內容
     * @param isRevised 打開或關閉更新
     * */
    void showIsReviseMarkers(boolean isRevised);

    /**
     * 移除所有車輛
     * */
    void removeAllVehicles();

    /**
     * 設置繪製地理籬笆
     * @param lat 緯度
     * @param lon 經度
     * @param radius 半徑
     * */
    void setDrawGeofence(double lat, double lon, int radius);

    /**
     * 設置繪製地理籬笆後的動作
     * @param callbackListener 執行結束後事件
     * */
    void setAfterDrawGeofence(CallbackListener callbackListener);

    /**
     * 取得當前地理籬笆資訊
     * */
    String[] getGeofenceInfo();

    /**
     * Called after a geofence is drawn, with the centre as lat and lon and the radius as rad.
     * These are the same three values that setDrawGeofence takes.
     */
    interface CallbackListener {
        void callbackAfterDrawGeo(double lat, double lon, int rad);
    }

    /**
     *開啟目前手機位置
     **/
    void enabledMyLocation(boolean isEnable);
}
