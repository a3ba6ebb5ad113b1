/*
 * Encodes bytes as one Base64 line through a shared instance; NO_WRAP leaves out line breaks.
 */
package com.norratia.auth.oauth.encoding;

import android.util.Base64;

/** Base64 for OAuth signatures. */
public final class Base64Encoder {
    private static final Base64Encoder instance = new Base64Encoder();

    public static Base64Encoder getInstance() {
        return instance;
    }

    public String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
