package com.rd.recorder;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * 断网重连: retries a failed live after a short delay until the timeout since reset() has passed.
 */
class Reconnector {
    private static final long RETRY_DELAY_MILLIS = 1000;
    /**
     * Retries and the timeout report always run on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static int timeoutMillis = 60 * 1000;
    /**
     * Time is counted from class load until the first reset().
     */
    private static long startMillis = SystemClock.uptimeMillis();
    private static int attempts;

    private static final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            RecorderManager.retryLive();
        }
    };

    static void setTimeout(int millis) {
        timeoutMillis = millis;
    }

    static int timeoutMillis() {
        return timeoutMillis;
    }

    static synchronized void reset() {
        handler.removeCallbacks(retryTask);
        startMillis = SystemClock.uptimeMillis();
        attempts = 0;
    }

    /**
     * Schedules one more attempt and returns the attempt count, or reports the timeout and returns
     * -1 once the time since reset() has passed the timeout.
     */
    static synchronized int retry() {
        // Any pending retry is cancelled, so at most one is ever scheduled.
        handler.removeCallbacks(retryTask);
        // uptimeMillis stops during deep sleep, so sleep time does not count toward the timeout.
        if (SystemClock.uptimeMillis() - startMillis > timeoutMillis) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    RecorderManager.onReconnectTimeout();
                }
            });
            return -1;
        }
        // With the defaults, this allows about 60 attempts, one per second.
        handler.postDelayed(retryTask, RETRY_DELAY_MILLIS);
        return ++attempts;
    }
}
