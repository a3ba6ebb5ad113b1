package com.selbezo.util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * The device's memory as the system reports it: the total in kB, the part still available in
 * bytes (the memory clean screen compares the two that way).
 */
public class MemoryUtil {

    public static long getTotalMemory(Context context) {
        return memoryInfo(context).totalMem / 1024;
    }

    public static long getAvailableMemory(Context context) {
        return memoryInfo(context).availMem;
    }

    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }
}
