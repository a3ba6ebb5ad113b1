// Stand-in for the QQ wallet open SDK's api (obfuscated name a_2): a billing service, not
// rebuilt. The QQ wallet app can't be had here, so every intent is answered unpaid.
package com.a.a.a.a;

import android.content.Intent;

public class a_2 {
    public static final int NOT_AVAILABLE = -2;

    final String appId;

    a_2(String appId) {
        this.appId = appId;
    }

    public boolean a(Intent intent, b_2 listener) {
        if (intent == null || listener == null) {
            return false;
        }
        com.a.a.a.b.b.b_2 response = new com.a.a.a.b.b.b_2();
        response.c = NOT_AVAILABLE;
        response.d = "QQ wallet is not available";
        listener.a(response);
        return true;
    }
}
