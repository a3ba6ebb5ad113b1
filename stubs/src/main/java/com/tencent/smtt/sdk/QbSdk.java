// Stand-in for Tencent X5's QbSdk. The real SDK (com.tencent.tbs:tbssdk) downloads its browser
// core from its maker's servers at run time, which can't be reached; here the system WebView
// serves, so init answers at once that no X5 core is in use.
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {
    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    private static TbsListener tbsListener;

    public static void setTbsListener(TbsListener listener) {
        tbsListener = listener;
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }
}
