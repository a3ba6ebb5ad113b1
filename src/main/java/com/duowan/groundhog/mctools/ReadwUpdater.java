/*
 * Runs the update check on a worker thread, querying the version endpoint once per entry of
 * UPDATE_PLATFORMS in order. It stops at the first record that is newer than LOCAL_VERSION_CODE
 * and passes the READW test. check() is the automatic path and is gated by the static sChecked
 * flag and by the prompted-version preference. checkManually() skips both gates and reports every
 * outcome with a toast. Both hand the accepted record to show() on the main looper, while
 * retryLater() clears sChecked and calls check() again after ten seconds, counting attempts in
 * sRetry for the whole process.
 */
package com.duowan.groundhog.mctools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 应用内自更新：向版本接口查询新版本，弹窗提示更新并用浏览器打开下载地址。任何异常静默。
 *
 * 先以 platform=readw 查询，再以 platform=android 兜底；兜底命中的记录须 versionCode 落在 READW 的版本段才采用。
 * 同一会话内只自动查询一次（sChecked）；若因网络失败或弹窗未能显示，十秒后最多重试 MAX_RETRY 次。
 * 已提示过的最高版本写入 SP 去重。
 */
public final class ReadwUpdater {

    private ReadwUpdater() {}

    /** 本壳当前 versionCode */
    private static final int LOCAL_VERSION_CODE = 100;
    /** 记录"已提示过的最高版本" */
    private static final String SP_UPD = "readw_upd";
    /**
     * Preference key for the last version code shown; alreadyPrompted compares against it with >=.
     */
    private static final String K_PROMPTED = "prompted_vc";
    /** 版本接口，末尾拼接 platform；主机是一个设置，指向本机（测试指向自己起的本地服务） */
    public static String UPDATE_API_BASE = "http://127.0.0.1/api.php?r=/app/version&versionCode="
            + LOCAL_VERSION_CODE + "&platform=";
    /** 依次查询的 platform：readw 优先，android 兜底 */
    private static final String[] UPDATE_PLATFORMS = {"readw", "android"};
    /** 兜底下载页（仅在接口没给有效下载地址时使用） */
    private static final String FALLBACK_DOWNLOAD_PAGE =
            "https://apk-download.example/?sharecode=SHARECODE";
    /**
     * sRetry is never reset, so at most two delayed retries happen per process, not per check.
     */
    private static final int MAX_RETRY = 2;

    /**
     * Set before the worker starts, so repeated check() calls return immediately until retryLater
     * clears it.
     */
    private static boolean sChecked = false;
    private static int sRetry = 0;

    /** READW 记录的版本段：(100, 200) */
    private static boolean hitsReadwRange(int vc) {
        // Both bounds are exclusive: with local code 100, an android record with versionCode 150
        // is taken, while 200 or 250 are not.
        return vc > 100 && vc < 200;
    }

    /** 判定接口给的 url 是否像可直接下载的 APK 更新地址；不像则回落 FALLBACK_DOWNLOAD_PAGE。 */
    private static boolean looksLikeApkLink(String url) {
        if (url == null) return false;
        String u = url.trim().toLowerCase(Locale.ROOT);
        if (!u.startsWith("http://") && !u.startsWith("https://")) return false;
        return u.contains(".apk") || u.contains("readw") || u.contains("download");
    }

    private static boolean alreadyPrompted(Activity act, int versionCode) {
        try {
            // The stored value defaults to 0, so nothing counts as prompted on first run; a stored
            // 150 suppresses 120 and 150 but not 151. Any error returns false, so the dialog is
            // shown rather than lost.
            return act.getSharedPreferences(SP_UPD, Context.MODE_PRIVATE)
                    .getInt(K_PROMPTED, 0) >= versionCode;
        } catch (Throwable t) { return false; }
    }

    private static void markPrompted(Activity act, int versionCode) {
        try {
            // Writes vc as given, not the larger of the old and new values, and apply() saves
            // asynchronously.
            act.getSharedPreferences(SP_UPD, Context.MODE_PRIVATE)
                    .edit().putInt(K_PROMPTED, versionCode).apply();
        } catch (Throwable t) { /* 标记失败不影响提醒 */ }
    }

    public static boolean alreadyChecked() { return sChecked; }

    public static void check(final Activity act) {
        if (sChecked) return;
        sChecked = true;
        ReadwCrashCatcher.mark("UPD check begin");
        new Thread(new Runnable() {
            @Override public void run() {
                String result = null;       // 仅接受归属 READW 范围的记录
                String acceptPlatform = null;
                boolean anyNet = false;
                // The loop ends after the first accepted record, so android is queried only when
                // readw gives no usable record.
                for (int pi = 0; pi < UPDATE_PLATFORMS.length && result == null; pi++) {
                    String resp = httpGet(UPDATE_API_BASE + UPDATE_PLATFORMS[pi]);
                    ReadwCrashCatcher.mark("UPD " + UPDATE_PLATFORMS[pi] + " -> "
                            + (resp == null ? "null" : ("len=" + resp.length())));
                    // A null from httpGet marks a network failure and stays set even if another
                    // platform answers. So a failed readw request plus an old android record still
                    // leads to a retry.
                    if (resp == null) { anyNet = true; continue; }
                    try {
                        JSONObject root = new JSONObject(resp);
                        JSONObject data = root.optJSONObject("data");
                        if (data == null) {
                            ReadwCrashCatcher.mark("UPD " + UPDATE_PLATFORMS[pi] + " no record");
                            continue;
                        }
                        int vc = data.optInt("versionCode", 0);
                        if (vc <= LOCAL_VERSION_CODE) {
                            ReadwCrashCatcher.mark("UPD " + UPDATE_PLATFORMS[pi] + " vc=" + vc + " <= local, skip");
                            continue; // 不高于本地，继续试下一 platform
                        }
                        // 归属 READW 判定：platform=readw 直接接受；其他 platform 须 versionCode 落在 READW 的段
                        boolean isReadw = "readw".equals(UPDATE_PLATFORMS[pi]) || hitsReadwRange(vc);
                        if (!isReadw) {
                            ReadwCrashCatcher.mark("UPD skip " + UPDATE_PLATFORMS[pi] + " vc=" + vc
                                    + " (not a READW version record)");
                            continue;
                        }
                        result = resp;
                        acceptPlatform = UPDATE_PLATFORMS[pi];
                        ReadwCrashCatcher.mark("UPD accept " + UPDATE_PLATFORMS[pi] + " vc=" + vc);
                    } catch (Throwable t) {
                        continue;
                    }
                }
                final String resp = result;
                if (resp == null) {
                    if (anyNet) {
                        // 网络失败：十秒后重试（最多 MAX_RETRY 次），不做无限轮询
                        retryLater(act);
                    } else {
                        ReadwCrashCatcher.mark("UPD no update on any platform");
                    }
                    return;
                }
                ReadwCrashCatcher.mark("UPD hit platform=" + acceptPlatform);
                try {
                    // The accepted text is parsed a second time; data is not null here because the
                    // loop only accepts records that have a data object.
                    JSONObject root = new JSONObject(resp);
                    JSONObject data = root.optJSONObject("data");
                    final int vc = data.optInt("versionCode", 0);
                    int minVc = data.optInt("minVersionCode", 0);
                    // Example: with force 0 and minVersionCode 120, local 100 < 120 makes the
                    // update forced; a minVersionCode of 0 or a missing one never forces.
                    final boolean force = data.optInt("force", 0) == 1
                            || (minVc > 0 && LOCAL_VERSION_CODE < minVc);
                    // 接口 url 不像 APK 下载地址时回落兜底下载页
                    String rawUrl = data.optString("url", "");
                    final String url = looksLikeApkLink(rawUrl) ? rawUrl : FALLBACK_DOWNLOAD_PAGE;
                    if (!looksLikeApkLink(rawUrl)) {
                        ReadwCrashCatcher.mark("UPD url '" + rawUrl + "' is not an apk link -> fallback page");
                    }
                    final String versionName = data.optString("version", String.valueOf(vc));
                    final String content = data.optString("content", "");

                    // 已提示过同版本就不再弹
                    if (alreadyPrompted(act, vc)) {
                        ReadwCrashCatcher.mark("UPD vc=" + vc + " already prompted, skip");
                        return;
                    }
                    // Dialogs must be built on the main looper, and this plain worker thread has
                    // no looper of its own.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            // act 仍在时先记录已提示，再弹窗（act 已销毁时不记录，show 内会走十秒重试）
                            if (act != null && !act.isFinishing()) markPrompted(act, vc);
                            show(act, versionName, content, url, force);
                        }
                    });
                } catch (Throwable t) {
                    // 解析失败：本轮不弹、也不重试
                }
            }
        }, "readw-update-check").start();
    }

    /**
     * 手动检查更新：先 toast 提示查询中，查到新版本走 show() 弹窗，
     * 否则 toast 提示已是最新版本或检查失败。
     */
    public static void checkManually(final Activity act) {
        try { Toast.makeText(act, "正在检查更新…", Toast.LENGTH_SHORT).show(); } catch (Throwable t) {}
        // Unlike check(), this path ignores sChecked and the prompted-version preference, so a
        // found update is always shown, and it never schedules a retry.
        new Thread(new Runnable() {
            @Override public void run() {
                String result = null;
                boolean anyNet = false;
                for (int pi = 0; pi < UPDATE_PLATFORMS.length && result == null; pi++) {
                    String resp = httpGet(UPDATE_API_BASE + UPDATE_PLATFORMS[pi]);
                    if (resp == null) { anyNet = true; continue; }
                    try {
                        JSONObject root = new JSONObject(resp);
                        JSONObject data = root.optJSONObject("data");
                        if (data == null) continue;
                        int vc = data.optInt("versionCode", 0);
                        if (vc <= LOCAL_VERSION_CODE) continue;
                        boolean isReadw = "readw".equals(UPDATE_PLATFORMS[pi]) || hitsReadwRange(vc);
                        if (!isReadw) continue;
                        result = resp;
                    } catch (Throwable t) { continue; }
                }
                final String resp = result;
                final boolean net = anyNet;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        // The activity may have closed while the requests ran; nothing is shown
                        // then.
                        if (act == null || act.isFinishing()) return;
                        if (resp == null) {
                            // net is true only when no record was accepted and at least one
                            // request returned null; a reply that arrived but was old or empty
                            // gives the up-to-date toast.
                            Toast.makeText(act, net ? "检查更新失败，请检查网络" : "当前已是最新版本",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            JSONObject root = new JSONObject(resp);
                            JSONObject data = root.optJSONObject("data");
                            int vc = data.optInt("versionCode", 0);
                            int minVc = data.optInt("minVersionCode", 0);
                            boolean force = data.optInt("force", 0) == 1
                                    || (minVc > 0 && LOCAL_VERSION_CODE < minVc);
                            String rawUrl = data.optString("url", "");
                            String url = looksLikeApkLink(rawUrl) ? rawUrl : FALLBACK_DOWNLOAD_PAGE;
                            markPrompted(act, vc);
                            show(act, data.optString("version", String.valueOf(vc)),
                                    data.optString("content", ""), url, force);
                        } catch (Throwable t) {
                            // A parse error here is reported as up to date, not as a failure.
                            Toast.makeText(act, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }, "readw-update-manual").start();
    }

    private static void retryLater(final Activity act) {
        // Example: the first and second calls raise sRetry to 1 and 2 and schedule check(); the
        // third call finds 2 >= MAX_RETRY and gives up.
        if (sRetry >= MAX_RETRY) {
            ReadwCrashCatcher.mark("UPD give up after retry " + sRetry);
            return;
        }
        sRetry++;
        // Without clearing it, the delayed check() would return at its first line.
        sChecked = false; // 允许再次进入
        ReadwCrashCatcher.mark("UPD retry #" + sRetry + " in 10s");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    // If the activity is gone by then, the retry is dropped and sChecked stays
                    // false, so a later check() call starts over.
                    if (act != null && !act.isFinishing()) check(act);
                } catch (Throwable t) { /* ignore */ }
            }
        }, 10_000);
    }

    private static void show(final Activity act, String versionName, String content,
                             final String url, boolean force) {
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(act);
            b.setTitle("软件更新");
            String msg = "检测到新版本 " + versionName + "，立即更新吗";
            if (content.length() > 0) msg = msg + "\n\n" + content;
            b.setMessage(msg);
            b.setCancelable(!force); // 强制更新弹窗不可点外部关闭
            b.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    try {
                        // The URL opens in whatever app handles ACTION_VIEW; if no app can handle
                        // it, the exception becomes a toast.
                        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Throwable t) {
                        Toast.makeText(act, "打开下载地址失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // 强制更新：不显示"稍后更新"，不给跳过路径
            if (!force) b.setNegativeButton("稍后更新", null);
            if (act != null && !act.isFinishing()) {
                AlertDialog dlg = b.show();
                // 强制更新：点"立即更新"后弹窗保持显示
                if (force) dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        try {
                            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Throwable t) {
                            Toast.makeText(act, "打开下载地址失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            else retryLater(act); // 弹出失败 -> 十秒后重试，避免错过
        } catch (Throwable t) { /* ignore */ }
    }

    private static String httpGet(String urlStr) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            // Each platform request waits at most six seconds to connect and six seconds per read.
            conn.setConnectTimeout(6000); conn.setReadTimeout(6000);
            conn.setRequestProperty("User-Agent", "READW-Updater");
            // Any status other than 200 returns null, which the callers count as a network
            // failure.
            if (conn.getResponseCode() != 200) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return new String(out.toByteArray(), "UTF-8");
        } catch (Throwable t) { return null; }
        finally { if (conn != null) try { conn.disconnect(); } catch (Throwable x) {} }
    }
}
