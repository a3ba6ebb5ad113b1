/*
 * Forwards to CommonUtils: session ids and the foreground check under other names.
 */
package com.dallevex.statistics.util;

import android.content.Context;

public class Util {
    public static String generateSession() {
        return CommonUtils.generateSession();
    }

    public static boolean isForeground(Context context) {
        return CommonUtils.isActive(context);
    }
}
