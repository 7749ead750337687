/*
 * Keeps no state, and the Context is ignored.
 */
package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the Baidu Map SDK's BMapManager, written from the project's calls only.
 * There is no engine, key check or network behind it: every call succeeds and may be repeated.
 */
public class BMapManager {

    public BMapManager(Context context) {
    }

    public boolean init(MKGeneralListener listener) {
        return true;
    }

    public boolean start() {
        return true;
    }

    public boolean stop() {
        return true;
    }

    public void destroy() {
    }
}
