/*
 * Sets up the host app at startup through one shared instance. init stores the application context
 * and the debug flag and records the app's version name and code in shared preferences. It then
 * registers listeners with the X5 web-view SDK (QbSdk) and starts that SDK's environment
 * initialisation. Every callback here only logs, so nothing downstream waits on them.
 */
package com.melvator.boxgamenative;

import android.content.Context;

import com.melvator.boxgamenative.util.LogUtil;
import com.melvator.boxgamenative.util.SharedPreUtils;
import com.melvator.boxgamenative.util.Util;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

public class BoxGameNative {
    private final static String TAG = "BoxGameNative";
    private Context mContext;
    private static BoxGameNative main;
    public static boolean isDebug = false;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static BoxGameNative getInstance() {
        if (main == null) {
            main = new BoxGameNative();
        }
        return main;
    }

    /**
     * Initialises with debug mode off.
     */
    public void init(Context context) {
        init(context, false);
    }

    /**
     * The application context is kept rather than the passed one, so the long-lived singleton
     * never holds an Activity; the static isDebug is overwritten on each call, so the last init
     * decides it.
     */
    public void init(Context context, final boolean isDebug) {
        this.mContext = context.getApplicationContext();
        BoxGameNative.isDebug = isDebug;
        SharedPreUtils.saveVersionName(mContext, Util.getVersionName(mContext));
        SharedPreUtils.saveVersionCode(mContext, Util.getVersionCode(mContext));

        // The pre-init callback is built first and handed to initX5Environment as the last step,
        // after the download and install listener is registered.
        QbSdk.PreInitCallback callback = new QbSdk.PreInitCallback() {
            //预初始化回调
            @Override
            public void onCoreInitFinished() {
                LogUtil.LOGD("onCoreInitFinished: ");
            }

            @Override
            public void onViewInitFinished(boolean isX5Core) {
                //x5內核初始化完成的回调
                LogUtil.LOGD(" onViewInitFinished is " + isX5Core);
            }
        };
        /* 设置tbs初始化监听 */
        QbSdk.setTbsListener(new TbsListener() {
            /**
             * 下载进度监听。
             */
            @Override
            public void onDownloadProgress(int progress) {
                LogUtil.LOGD("onDownloadProgress:" + progress);
            }

            /**
             * 安装完成监听。
             */
            @Override
            public void onInstallFinish(int i) {
                LogUtil.LOGD("onInstallFinish");
            }

            /**
             * 下载完成监听。
             */
            @Override
            public void onDownloadFinish(int i) {
                LogUtil.LOGD("onDownloadFinish");
            }
        });
        /* 初始化x5内核 */
        QbSdk.initX5Environment(mContext, callback);
    }



}
