/*
 * Receives history playback events: a position per step, then a finish signal.
 */
package com.bratara.MTSafe.map.Interface;

import com.bratara.MTSafe.datastructure.SimpleLocationInfo;

public interface MapListener {
    void historyStep(SimpleLocationInfo pos);
    void finishedPlay();
}
