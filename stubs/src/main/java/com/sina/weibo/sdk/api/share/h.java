// Stand-in for the Sina Weibo SDK's share factory (obfuscated name h).
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class h {
    public static e a(Context context, String appKey) {
        return new e(appKey);
    }
}
