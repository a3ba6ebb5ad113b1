/*
 * Handles package broadcasts. On an install, it strips the "package:" prefix from the intent data
 * to get the package name. If shared preferences hold a game entry for that name, it deletes the
 * entry and removes the app's label from AutoInstallService's whitelist. Removals and replacements
 * are only logged.
 */
package com.melvator.boxgamenative.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melvator.boxgamenative.service.AutoInstallService;
import com.melvator.boxgamenative.util.LogUtil;
import com.melvator.boxgamenative.util.SharedPreUtils;
import com.melvator.boxgamenative.util.Util;

//安裝成功廣播，刪除緩存的包名
public class AppInstalledReceiver extends BroadcastReceiver {
    private final static String TAG = "AppInstalledReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Starts empty so a broadcast without data still reaches the action checks; for example
        // "package:com.a.b" becomes "com.a.b".
        String packageName = "";
        String str = intent.getDataString();
        if (str != null) {
            packageName = str.replace("package:", "");
        }
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
            LogUtil.LOGD("install: " + packageName);
            // Only packages with a non-empty stored entry are cleaned up; any other install is
            // just logged.
            if (!TextUtils.isEmpty(SharedPreUtils.getGamePackageName(context, packageName))) {
                SharedPreUtils.getChannelPackageName(context);
                SharedPreUtils.remove(context, packageName);
                // The whitelist is keyed by display name, so the label is looked up after
                // installation; an empty label leaves the whitelist untouched.
                String gameName = Util.getAppNameByPackage(context, packageName);
                LogUtil.LOGD("install completed appName " + gameName);
                if (!TextUtils.isEmpty(gameName)) {
                    AutoInstallService.removeInstalledWhiteList(gameName);
                }
            }
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){
            LogUtil.LOGD("uninstall: " + packageName);
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)){
            LogUtil.LOGD("replaced: " + packageName);
        }
    }
}
