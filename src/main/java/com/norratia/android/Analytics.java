package com.norratia.android;

import android.util.SparseIntArray;

/**
 * Counts the SDK's events (views played, replays shown) and whether this device was refused by
 * the recording whitelist.
 */
public final class Analytics {
    private static final SparseIntArray counts = new SparseIntArray();
    private static boolean deviceNotWhitelisted;

    public static synchronized void track(int event) {
        counts.put(event, counts.get(event) + 1);
    }


    public static synchronized void reportDeviceNotWhitelisted() {
        deviceNotWhitelisted = true;
        Norratia.Logger.info("This device is not whitelisted for recording.");
    }

    public static synchronized void reset() {
        counts.clear();
        deviceNotWhitelisted = false;
    }
}
