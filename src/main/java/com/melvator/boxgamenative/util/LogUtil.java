/*
 * Sends debug and error messages to the platform log under one shared tag.
 */
package com.melvator.boxgamenative.util;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "BoxGameNative";

    public static void LOGD(String msg) {
        Log.d(TAG, msg);
    }

    public static void LOGE(String msg) {
        Log.e(TAG, msg);
    }
}
