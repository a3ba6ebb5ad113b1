package com.dallevex.statistics.util;

import android.os.Handler;

/** The SDK's worker thread, as LiveStaticsicsSdk names it (the same as TaskScheduler). */
public class StatisticsThread {
    public static Handler getTimerHandler() {
        return TaskScheduler.getHandler();
    }
}
