/*
 * Lazily starts one HandlerThread named "statistics" and queues work on its Looper. Every method
 * goes through getHandler, so the first call of any of them creates the thread.
 */
package com.dallevex.statistics.util;

import android.os.Handler;
import android.os.HandlerThread;

/** The SDK's own worker thread. */
public class TaskScheduler {
    private static Handler handler;

    /**
     * It is synchronized so that two first callers cannot each start a thread.
     */
    public static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("statistics");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    public static void post(Runnable task) {
        getHandler().post(task);
    }

    public static void postDelayed(Runnable task, long delayMs) {
        getHandler().postDelayed(task, delayMs);
    }

    public static void remove(Runnable task) {
        getHandler().removeCallbacks(task);
    }
}
