/*
 * Thin wrappers over Android's Log; warn tags with the class's simple name and builds its message
 * with String.format.
 */
package com.dallevex.statistics.log;

import android.util.Log;

public class Logger2 {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(Class<?> tag, String format, Object... args) {
        Log.w(tag.getSimpleName(), String.format(format, args));
    }
}
