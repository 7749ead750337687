/*
 * Runs onTime on the main thread after an initial delay and then once per period, until stop
 * removes the pending callback.
 */
package com.bratara.MTSafe.common;

import android.os.Handler;
import android.os.Looper;

public abstract class HandleTimer {

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mRunnable;

    protected abstract void onTime();

    public synchronized void start(long period) {
        this.start(0, period);
    }

    public synchronized void restart(long period) {
        this.restart(0, period);
    }

    public synchronized void restart(long delay, final long period) {
        this.stop();
        this.start(delay, period);
    }

    public synchronized void start(long delay, final long period) {
        // A running timer ignores further start calls, so changing the period needs restart.
        if (mRunnable == null) {
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    // The next run is posted before onTime, so a stop called from onTime removes
                    // it.
                    mHandler.postDelayed(this, period);
                    onTime();
                }
            };
            mHandler.postDelayed(mRunnable, delay);
        }
    }

    public synchronized void stop() {
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mRunnable = null;
        }
    }
}
