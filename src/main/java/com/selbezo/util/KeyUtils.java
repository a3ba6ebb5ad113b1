package com.selbezo.util;

/** The AES key of the server's encrypted answers: the manifest's setting "com.selbezo.util.KeyUtils". */
public class KeyUtils {

    public static String getKey() {
        return AppSettings.get("com.selbezo.util.KeyUtils");
    }
}
