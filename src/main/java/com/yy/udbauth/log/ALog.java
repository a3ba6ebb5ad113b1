/*
 * Thin wrappers over android.util.Log at each level. Each one works out a tag and formats the
 * message only when arguments are given.
 */
package com.yy.udbauth.log;

import android.util.Log;

/** The sign-in SDK's log; the tag is the given text, or the class of the given object. */
public class ALog {
    private static String tag(Object obj) {
        // A String is used as the tag itself, null gives "udbauth", and any other object gives its
        // class's simple name.
        return obj instanceof String ? (String) obj : obj == null ? "udbauth" : obj.getClass().getSimpleName();
    }

    private static String text(String format, Object... args) {
        // With no arguments the format string is logged as is, so a "%" in a plain message cannot
        // make String.format throw.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    public static void v(Object obj, String format, Object... args) {
        Log.v(tag(obj), text(format, args));
    }

    public static void d(Object obj, String format, Object... args) {
        Log.d(tag(obj), text(format, args));
    }

    public static void i(Object obj, String format, Object... args) {
        Log.i(tag(obj), text(format, args));
    }

    public static void w(Object obj, String format, Object... args) {
        Log.w(tag(obj), text(format, args));
    }

    public static void e(Object obj, String format, Object... args) {
        Log.e(tag(obj), text(format, args));
    }

    public static void e(Object obj, Throwable t) {
        // Logs the throwable's message along with its stack trace.
        Log.e(tag(obj), t.getMessage(), t);
    }
}
