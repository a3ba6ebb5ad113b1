/*
 * Writes info-level messages to Android's Log under the given tag.
 */
package com.dallevex.statistics.log;

import android.util.Log;

public class SLog {
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
