// Stand-in for the Sina Weibo SDK's share API (obfuscated name e): sharing to Weibo is a service
// that can't be had here (no Weibo app), so the app is not registered and no answer comes.
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

public class e {
    final String appKey;

    e(String appKey) {
        this.appKey = appKey;
    }

    public boolean a() {
        return false;
    }

    public boolean a(Intent intent, d.a_2 handler) {
        return false;
    }
}
