package com.bratara.MTSafe.map.Interface;

import com.bratara.MTSafe.datastructure.LatLngInfo;
import com.bratara.MTSafe.datastructure.LocationInfo;
import com.bratara.MTSafe.datastructure.SimpleLocationInfo;

import java.util.List;

/**
 * Common map operations that every map implementation provides. The draw methods return Object, so
 * a caller must cast the result to the implementation's own overlay type before using it.
 */
public interface IMapBaseController {

    /**
     * Shown only as a query. Nothing in this interface makes the other methods check it, so
     * callers have to test it themselves.
     */
    boolean isValidMap();

    /**
     *  移動視角到特定座標
     * */
    void panTo(LatLngInfo latlng);

    /**
     * 移動視角並且放大縮小
     * @param zoom 縮放值
     * */
    void panToAndZoom(LatLngInfo latlng, float zoom);

    /**
     * 放大地圖
     * */
    void mapZoomIn();

    /**
     * 縮小地圖
     * */
    void mapZoomOut();

    /**
     * 調整並縮放地圖
     * */
    void resizeMap();

    /**
     * 縮放地圖
     * @param zoom 縮放值
     * */
    void mapZoomTo(float zoom);

    /**
     * 改變地圖模式
     * @param type 使用圖資類型
     * */
    void changeView(int type);

    /**
     * 畫多線段
     * @param locations 列表
     * */
    Object drawPolyline(List<LatLngInfo> locations);

    /**
     * 畫多線段
     * @param locations 列表
     * @param lineColor 線條顏色
     * @param lineWidth 線條寬度
     * */
    Object drawPolyline(List<LatLngInfo> locations, int lineColor, int lineWidth);

    /**
     * 畫標註
     * @param locationInfo 位置資訊
     * @param directionAngle 方位角
     * */
    Object drawDirectionMarker(LocationInfo locationInfo, int directionAngle);

    /**
     * 畫標註
     * @param locationInfo 位置資訊
     * @param directionAngle 方位角
     * @param showInfo 打開信息窗內容
     * */
    Object drawDirectionMarker(LocationInfo locationInfo, int directionAngle, boolean showInfo);

    /**
     * 畫標註
     * @param locationInfo 位置資訊
     * @param directionAngle 方位角
     * @param showInfo 打開信息窗內容
     * @param title 標題內容
     * */
    Object drawDirectionMarker(LocationInfo locationInfo, int directionAngle, boolean showInfo, String title);

    /**
     * 畫歷史指標
     * @param locationInfo 位置資訊
     * */
    Object drawHistoryDirectionMarker(SimpleLocationInfo locationInfo);

    /**
     * 顯示缩放按钮
     * @param visibility 顯示狀態
     **/
    void showControlBar(int visibility);

    /**
     * 自訂標註
     * @param locationInfo 位置
     * @param resourceId 更改大頭針圖標
     * */
    Object drawCustomerMarker(LatLngInfo locationInfo, int resourceId);

    /**
     * 自訂標註
     * @param locationInfo 位置
     * @param resourceId 更改大頭針圖標
     * @param title 標題內容
     * */
    Object drawCustomerMarker(LatLngInfo locationInfo, int resourceId, String title);

    /**
     * 畫預設標註
     * @param locationInfo 位置
     * */
    Object drawDefaultMarker(LatLngInfo locationInfo);

    /**
     * 畫圈形
     * @param locationInfo 位置
     * @param popMessage 彈出標籤
     * @param editable 可編輯
     * @param radius 半徑
     * */
    Object drawCircle(LatLngInfo locationInfo, boolean popMessage, boolean editable, int radius);
}
