package com.selbezo.util.codec;

import android.util.Base64;

/** Base64 of the bytes XorCipher sends and receives (one line, no wrapping). */
public class VideoDefinitionPrefs {

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
