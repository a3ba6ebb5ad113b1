package com.selbezo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * The device's id for the server: made from the system's ANDROID_ID, or, where the system has
 * none, a random one kept in the app's preferences.
 */
public class DeviceInfoHelper {

    private static final String PREFS = "device_info";
    private static final String KEY_UUID = "device_uuid";

    private final Context context;

    public DeviceInfoHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public UUID getDeviceUuid() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && androidId.length() > 0) {
            return UUID.nameUUIDFromBytes(androidId.getBytes(Charset.forName("UTF-8")));
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String kept = prefs.getString(KEY_UUID, null);
        if (kept == null) {
            kept = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, kept).apply();
        }
        return UUID.fromString(kept);
    }
}
