package com.bratara.MTSafe.map.Interface;

import com.bratara.MTSafe.datastructure.LocationInfo;

/**
 * Live track drawing. setDrawPointCount and setDrawLimit set how many points drawRealTime keeps on
 * the map.
 */
public interface IMapRealTimeContoller {
    /**
     * 可以使用功能
     * */
    boolean isValid();

    /**
     * 設置繪製點數
     * @param count 個數
     * */
    void setDrawPointCount(int count);

    /**
     * 繪製實時點
     * @param info 位置
     * */
    void drawRealTime(LocationInfo info);

    /**
     * 設置繪製長度
     * @param length 點數
     * */
    void setDrawLimit(int length);
}
