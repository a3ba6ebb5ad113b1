package com.selbezo.app.util;

import android.os.Build;

import com.duowan.screenrecorder.ScreenRecorderUtils;

/** What this device can do. */
public class DeviceUtil {

    /**
     * False for a device on the screen recorder's blacklist (its brand, model and SDK level), on
     * which the screen cannot be captured.
     */
    public static boolean isSupportedDevice() {
        return !ScreenRecorderUtils.matchRule(Build.BRAND, Build.MODEL,
                Integer.toString(Build.VERSION.SDK_INT), ScreenRecorderUtils.blackList);
    }
}
