/*
 * Gates repeated actions with one process-wide two-second window: isCooldownOver returns true and
 * restarts the window only when two seconds have passed since its last true result.
 */
package com.selbezo.util;

import android.os.SystemClock;

import java.util.HashMap;

public class ClickThrottle {

    private static HashMap<String, Long> timestamps = new HashMap<>();
    private static final long COOLDOWN_MS = 2000;
    private static long lastCallTime = 0;

    public static boolean isCooldownOver() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastCallTime < COOLDOWN_MS) {
            return false;
        }
        lastCallTime = now;
        return true;
    }

}
