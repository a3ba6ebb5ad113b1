/*
 * Wraps android.util.Log with String.format formatting; each logger tags its lines with "bs2."
 * plus the simple name of the class it was made for, e.g. bs2.UploadImpl.
 */
package com.yy.yycloud.bs2.utility;

import android.util.Log;

public class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger("bs2." + cls.getSimpleName());
    }

    public void debug(String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    public void info(String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public void warn(String format, Object... args) {
        Log.w(tag, String.format(format, args));
    }
}
