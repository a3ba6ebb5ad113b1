// Stand-in for Bugly's BuglyLog (com.tencent.bugly:crashreport is served, but it reports to its
// maker's fixed hosts): the lines go to the Android log.
package com.tencent.bugly.crashreport;

import android.util.Log;

public class BuglyLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg == null ? "null" : msg);
    }
}
