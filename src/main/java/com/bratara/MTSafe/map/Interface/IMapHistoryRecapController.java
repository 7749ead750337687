/*
 * Declares a history playback controller where goPlayHistory hands over the point list and a
 * MapListener for playback events, after which play, pause, speed and jump calls steer playback.
 */
package com.bratara.MTSafe.map.Interface;

import com.bratara.MTSafe.datastructure.SimpleLocationInfo;

import java.util.List;

public interface IMapHistoryRecapController {

    boolean isValid();

    void goPlayHistory(List<SimpleLocationInfo> list, MapListener callbackListener);

    void play();

    void pause();

    void speedUp();

    void slowDown();

    void stop();

    void changeSpeed(int speed);

    void goToFirst();

    void goToLast();

    void doLocation(CallbackListener callbackListener);

    interface CallbackListener {
        void doLocation(SimpleLocationInfo info);
    }
}
