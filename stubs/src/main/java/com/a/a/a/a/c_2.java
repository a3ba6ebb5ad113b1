// Stand-in for the QQ wallet open SDK's factory (obfuscated name c_2).
package com.a.a.a.a;

import android.content.Context;

public class c_2 {
    public static a_2 a(Context context, String appId) {
        return new a_2(appId);
    }
}
