/*
 * Opens the external mconline app, either on its StartActivity with an optional numeric server id
 * or, if that fails, through the package's default launch intent. launchOrDownload first makes
 * sure a download URL is available. When the app is not installed and Constant holds no URL yet,
 * it fetches JSON, caches "url" and "md5" in Constant's static fields, and only then calls
 * onLaunchReady. In every other case it calls onLaunchReady at once.
 */
package com.duowan.groundhog.mctools.activity.online.net.launch;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.app.api.ApiClient;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.Constant;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.Map;

/**
 * 启动器
 */
public class GameLauncher {

    public static void launchWithServer(Context ctx, String address) {

        Intent intent = new Intent();

        try {

            if (address != null) {
                // Integer.valueOf throws NumberFormatException for a non-numeric address such as
                // "abc", which skips startActivity and drops into the fallback below; a null
                // address just omits the extra.
                intent.putExtra("server_detail", Integer.valueOf(address));
            }

            intent.setClassName("com.duowan.selbezo.mconline", "com.duowan.selbezo.mconline.ui.StartActivity");

            ctx.startActivity(intent);

        } catch (Exception e) {

            // getLaunchIntentForPackage returns null when the package is not installed, so then
            // nothing is started and no message is shown.
            Intent mIntent = ctx.getPackageManager().getLaunchIntentForPackage("com.duowan.selbezo.mconline");
            if (mIntent != null) {
                ctx.startActivity(mIntent);
            }
        }
    }

    public static void launchOrDownload(final Context ctx, final boolean isMCServer, final boolean showMatch) {
        // The fetch happens only when both are true: the app is missing and no download URL is
        // cached. An installed app, or a URL cached by an earlier call, goes straight to
        // onLaunchReady.
        if (!McInstallInfoUtil.isAppInstalled(ctx, "com.duowan.selbezo.mconline") && StringUtil.isBlank(Constant.selbeZoOnlineDownloadUrl)) {
            String url = "http://games.example/api/game/download?channel=selbezo";
            ApiCallback2<String> apiCallback = new ApiCallback2<String>() {
                @Override
                public void onRequestFailed(int requestId, String errorMsg) {
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public void onResponse(String result) {
                    // A null result, or JSON without a "url" key, ends here silently and never
                    // reaches onLaunchReady; only a parse or cast failure shows the retry toast.
                    if (result != null) {
                        try {
                            Gson gson = new Gson();
                            Map<String, Object> maps = gson.fromJson(result, new TypeToken<Map<String, Object>>() {
                            }.getType());
                            Object downloadUrl = maps.get("url");
                            if (downloadUrl != null) {
                                // Cached in a static field, so later calls in the same process
                                // skip the network request.
                                Constant.selbeZoOnlineDownloadUrl = String.valueOf(downloadUrl);
                                Object md5 = maps.get("md5");
                                if (md5 != null) {
                                    Constant.selbeZoOnlineMD5 = String.valueOf(md5);
                                }
                                onLaunchReady(ctx, isMCServer, showMatch);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.showToast(ctx.getApplicationContext(), "下载失败，请重试");
                        }
                    }
                }
            };
            ApiClient.getInstance().getString(url, apiCallback);
        } else {
            onLaunchReady(ctx, isMCServer, showMatch);
        }
    }

    public static void onLaunchReady(final Context ctx, final boolean isMCServer, final boolean showMatch) {
    }

}
