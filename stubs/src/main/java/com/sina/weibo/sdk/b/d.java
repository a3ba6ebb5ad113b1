// Stand-in for the Sina Weibo SDK's logger (obfuscated name d): c() logs an error line.
package com.sina.weibo.sdk.b;

import android.util.Log;

public class d {
    public static void c(String tag, String msg) {
        Log.e(tag, msg);
    }
}
