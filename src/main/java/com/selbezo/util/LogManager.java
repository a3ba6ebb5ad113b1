package com.selbezo.util;

import android.util.Log;

/** Information lines for the log. */
public class LogManager {

    public static void LogInfo(String tag, String msg) {
        Log.i(tag, msg);
    }
}
