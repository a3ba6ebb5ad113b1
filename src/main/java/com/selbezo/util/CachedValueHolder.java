package com.selbezo.util;

/**
 * The key that the app and its server use for XorCipher (answers, tokens): the manifest's setting
 * "com.selbezo.util.CachedValueHolder", read once and kept.
 */
public class CachedValueHolder {

    private static String value;

    public static synchronized String getCachedValue() {
        if (value == null) {
            value = AppSettings.get("com.selbezo.util.CachedValueHolder");
        }
        return value;
    }

    public static String getValue() {
        return getCachedValue();
    }
}
