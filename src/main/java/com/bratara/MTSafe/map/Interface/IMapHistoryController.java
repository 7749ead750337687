/*
 * Declares the operations of a history-track map view: drawing or redrawing a path from a list of
 * SimpleLocationInfo points, then steering playback along it with play, pause, speed up, slow
 * down, stop and jumps to the first or last point.
 */
package com.bratara.MTSafe.map.Interface;

import com.bratara.MTSafe.datastructure.SimpleLocationInfo;

import java.util.List;

public interface IMapHistoryController {
    /**
     * 可以使用功能
     * */
    boolean isValid();

    /**
     * 畫歷史線段
     * */
    void drawHistoryLine(List<SimpleLocationInfo> historyList);

    /**
     * 重新描繪多線段
     * */
    void redrawHistoryLine(List<SimpleLocationInfo> historyList);

    /**
     * 播放
     * */
    void play();

    /**
     * 暫停
     * */
    void pause();

    /**
     * 加速
     * */
    void speedUp();

    /**
     * 減速
     * */
    void slowDown();

    /**
     * 停止
     * */
    void stop();

    /**
     * 跳到第一點
     * */
    void goToFirst();

    /**
     * 跳到最後一點
     * */
    void goToLast();
}
