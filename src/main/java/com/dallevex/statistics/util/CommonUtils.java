/*
 * Stateless helpers the SDK calls for process state, input checks and ids; none keeps anything
 * between calls.
 */
package com.dallevex.statistics.util;

import android.app.ActivityManager;
import android.content.Context;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

public class CommonUtils {
    /** Whether the app is in the foreground. */
    public static boolean isActive(Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                // Only the entry whose process name equals the package name decides the result;
                // when none matches, the method falls through to false.
                if (p.processName.equals(context.getPackageName())) {
                    return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /** A key must be a non-empty word. */
    public static boolean isInvalid(String key) {
        // Blank keys count as invalid too: "  " trims to empty, so this returns true.
        return key == null || key.trim().isEmpty();
    }

    public static String formatValue(String value) {
        return value == null ? "" : value;
    }

    public static byte[] toBytes(UUID uuid) {
        // ByteBuffer is big-endian by default, so the 16 bytes are the most significant 8 followed
        // by the least significant 8.
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
    }

    public static String generateSession() {
        // Dropping the dashes leaves the 32 hex digits of a random UUID.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
