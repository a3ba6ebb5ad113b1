// Stand-in for the Sina Weibo SDK's access token (obfuscated name b_2): read from the answer of a
// sign-in; a() tells whether it can be used, c() is the token.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class b_2 {
    private String token = "";
    private String uid = "";
    private long expiresAt;

    public static b_2 a(Bundle values) {
        b_2 t = new b_2();
        if (values != null) {
            t.token = values.getString("access_token", "");
            t.uid = values.getString("uid", "");
            String expiresIn = values.getString("expires_in");
            if (!TextUtils.isEmpty(expiresIn)) {
                try {
                    t.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return t;
    }

    public boolean a() {
        return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresAt;
    }

    public String c() {
        return token;
    }
}
