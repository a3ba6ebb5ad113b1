package com.norratia.android.config;

/** Finds the DeviceKey of a device name, ignoring case; null for a device the table lacks. */
final class DeviceKeyResolver {
    private DeviceKeyResolver() {
    }

    static DeviceKey fromDevice(String device) {
        if (device == null) {
            return null;
        }
        for (DeviceKey key : DeviceKey.values()) {
            if (key.name().equalsIgnoreCase(device)) {
                return key;
            }
        }
        return null;
    }
}
