/*
 * Starts the Minecraft PE game from this tool and supports that with version checks, stat reports,
 * mod logging, map saving and count formatting. startGame runs the official-version checks and
 * prepareStartMc, then shows showAddonSuggestDialog or showMemCleanDialog, and both lead to
 * startGameWithPlug. That method opens the memory clean screen, launches the game directly, or
 * calls checkAndStartGame, which checks the version, verifies paid skins, scripts and textures in
 * loadEncryptedResources, and starts the game with the floating window. Static fields are shared
 * across calls: logBuffer gathers a start attempt's log, modLogCache and the cached name and
 * versions drive the mod log, and sdkCheckState caches one check.
 */
package com.selbezo.app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.duowan.groundhog.mctools.activity.StarActivity;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.groundhog.mctools.activity.dialog.EncryResourceDialog;
import com.duowan.groundhog.mctools.mcfloat.MapRestorer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.apiutil.MD5;
import com.selbezo.base.Engine;
import com.selbezo.core.R;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.core.crash.CrashHandler;
import com.selbezo.core.crash.LogRecorder;
import com.selbezo.core.texture.TexturePackManager;
import com.selbezo.core.world.LevelManager;
import com.selbezo.model.Constant;
import com.selbezo.model.entity.McVersion;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.JsItem;
import com.selbezo.model.persistence.McResources;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.pesdk.archive.entity.Options;
import com.selbezo.pesdk.archive.io.xml.MaterialIconLoader;
import com.selbezo.pesdk.archive.io.xml.MaterialLoader;
import com.selbezo.pesdk.archive.material.Material;
import com.selbezo.pesdk.archive.util.OptionsUtil;
import com.selbezo.pesdk.launcher.LauncherFunc;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.mcfloat.util.EncryptUtil;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.pesdk.util.LauncherMcVersion;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.Callback;
import com.selbezo.util.DateUtil;
import com.selbezo.util.FileUtil;
import com.selbezo.util.LogUtil2;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.network.HttpClientHolder;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameUtils {
    /**
     * Tag passed to LogUtil2.debug by the stat reporting tasks.
     */
    public static String logTag = "ToolUtils";
    public static boolean debugEnabled = true;
    public static GameUtils.LOG_LEVEL logLevel;
    public static Map<String, Integer> downloadCounts;
    public static Map<String, Integer> rateCounts;
    public static List<String> cachedNames;
    public static String lastVersion;
    protected static Context appContext;
    public static Map<String, JsItem> jsItems;
    /**
     * Log of the current start attempt; handleStartParams clears it, and startGame and the failure
     * path of handleStartParams append a timestamped line and write its whole text to
     * startGameLogFile.
     */
    private static StringBuffer logBuffer;
    private static String startGameLogFile;
    protected static boolean initialized;
    /**
     * Defaults to true in the static block. While it is true, startGame refuses certain game
     * versions with a dialog before anything else runs.
     */
    public static boolean checkOfficialVersion;
    /**
     * Tri-state cache for isAndroidSixOrNewer: -1 means not yet checked, 1 means true and 0 means
     * false.
     */
    private static byte sdkCheckState;
    public static String pendingPath;
    /**
     * Created in the static block. It deletes the downloaded store package once a matching package
     * is installed, then unregisters itself.
     */
    static BroadcastReceiver googlePlayReceiver;
    /**
     * Every mod message written so far in this log session, each followed by CRLF;
     * logModMessageOnce searches it to skip repeats, and clearModLogState empties it.
     */
    private static StringBuffer modLogCache;
    /**
     * File name for the mod log, set from the date on the first write and kept until
     * clearModLogState resets it to null.
     */
    public static String modLogFileName;
    public static String gameVersion;
    public static String selbeZoVersion;

    /**
     * Same scaling as formatNumber, with the download_count string resource as the template.
     */
    public static String formatDownloadCount(Integer count) {
        return formatNumber(count, MyApplication.getInstance().getResources().getString(R.string.download_count));
    }

    /**
     * The app's download_count_new string is the format template here, and the caller's tmplate
     * argument is passed as the second format value (the suffix) to formatCountWithSuffix.
     */
    public static String formatCount(Integer count, String tmplate) {
        return formatCountWithSuffix(count, MyApplication.getInstance().getResources().getString(R.string.download_count_new), tmplate);
    }

    /**
     * Like formatNumber, but the template gets two values: the scaled number text and the suffix.
     */
    public static String formatCountWithSuffix(Integer count, String tmplate, String suffix) {
        if(count != null) {
            try {
                // Thresholds are strict: above 10,000,000 the count is divided by 1e7, above
                // 10,000 by 1e4, above 1,000 by 1e3, each shown to one decimal with its label. For
                // example, 12345 gives "1.2" plus label_wan, 1500 gives "1.5" plus label_thousand,
                // and 1000 stays "1000". "%.1f" uses the default locale, so the decimal separator
                // can be a comma.
                return count.intValue() > 10000000?String.format(tmplate, new Object[]{String.format("%.1f", new Object[]{Float.valueOf((float)count.intValue() / 1.0E7F)}) + MyApplication.getInstance().getResources().getString(com.duowan.groundhog.mctools.R.string.label_million), suffix}):(count.intValue() > 10000?String.format(tmplate, new Object[]{String.format("%.1f", new Object[]{Float.valueOf((float)count.intValue() / 10000.0F)}) + MyApplication.getInstance().getResources().getString(com.duowan.groundhog.mctools.R.string.label_wan), suffix}):(count.intValue() > 1000?String.format(tmplate, new Object[]{String.format("%.1f", new Object[]{Float.valueOf((float)count.intValue() / 1000.0F)}) + MyApplication.getInstance().getResources().getString(com.duowan.groundhog.mctools.R.string.label_thousand), suffix}):String.format(tmplate, new Object[]{String.valueOf(count), suffix})));
            } catch (Exception ex) {
                // A template that doesn't fit its values throws from String.format, and the method
                // then returns an empty string.
                ex.printStackTrace();
                return "";
            }
        } else {
            // A null count formats to an empty string, not to "0".
            return "";
        }
    }

    /**
     * Long version of formatNumber with the same strict thresholds; 25,000,000L gives "2.5" plus
     * label_million.
     */
    public static String formatLongCount(Long count, String tmplate) {
        if(count != null) {
            try {
                return count.longValue() > 10000000L?String.format(tmplate, new Object[]{String.format("%.1f", new Object[]{Float.valueOf((float)count.longValue() / 1.0E7F)}) + MyApplication.getInstance().getResources().getString(com.duowan.groundhog.mctools.R.string.label_million)}):(count.longValue() > 10000L?String.format(tmplate, new Object[]{String.format("%.1f", new Object[]{Float.valueOf((float)count.longValue() / 10000.0F)}) + MyApplication.getInstance().getResources().getString(com.duowan.groundhog.mctools.R.string.label_wan)}):(count.longValue() > 1000L?String.format(tmplate, new Object[]{String.format("%.1f", new Object[]{Float.valueOf((float)count.longValue() / 1000.0F)}) + MyApplication.getInstance().getResources().getString(com.duowan.groundhog.mctools.R.string.label_thousand)}):String.format(tmplate, new Object[]{String.valueOf(count)})));
            } catch (Exception ex) {
                ex.printStackTrace();
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Any failed check, and any exception, falls back to a plain launch of the game package. Only
     * a version that passes every check reaches the encrypted resource checks and the start with
     * the floating window.
     */
    public static void checkAndStartGame(Activity activity) {
        try {
            String mcVersion = McInstallInfoUtil.getMCVersion(activity);
            McVersion version = McVersion.fromVersionString(mcVersion);
            String newestVersion;
            // Version 1.1.3 beta 0 always gets a plain launch and skips every later step.
            if(version.getMajor().intValue() == 1 && version.getMinor().intValue() == 1 && version.getPatch().intValue() == 3 && version.getBeta().intValue() == 0) {
                launchMinecraftPe(activity);
                return;
            }

            // For versions that isOlderThan16 rejects, the installed version is compared with the
            // newest version the launcher plugin supports. A missing plugin or a blank answer
            // means a plain launch.
            if(!McInstallInfoUtil.isOlderThan16()) {
                LauncherFunc func = LauncherManager.getInstance().getLauncherFunc();
                if(func == null) {
                    launchMinecraftPe(activity);
                    return;
                }

                newestVersion = func.getSupportNewestGameVersion();
                if(StringUtil.isBlank(newestVersion)) {
                    launchMinecraftPe(activity);
                    return;
                }

                McVersion supportVersion = McVersion.fromVersionString(newestVersion);
                // A game newer than the plugin supports may still use the floating window, but
                // only if the whitelist maps its package to text that contains this exact version
                // string.
                if(version.isNewer(supportVersion)) {
                    String packageName = McInstallInfoUtil.getVersion(activity);
                    // The whitelist is filled lazily from ConfigModule.txt the first time it is
                    // needed here.
                    if(Constant.gameWhiteList == null || Constant.gameWhiteList.size() < 1) {
                        loadGameWhiteList();
                    }

                    if(!Constant.gameWhiteList.containsKey(packageName)) {
                        launchMinecraftPe(activity);
                        return;
                    }

                    if(!Constant.gameWhiteList.get(packageName).contains(mcVersion)) {
                        launchMinecraftPe(activity);
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            launchMinecraftPe(activity);
            return;
        }

        try {
            // Records the opened scripts and textures as crash report breadcrumbs. A failure here
            // is printed and doesn't stop the start.
            BuglyLog.d("opened_mod", LauncherUtil.getPrefs(0).getString("js_opened", ""));
            BuglyLog.d("opened_texture", com.duowan.groundhog.mctools.activity.texture.TexturePackManager.getSelectedNames());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Must run before the game starts, since it sets the EncryptUtil state and rewrites the
        // opened script list that the started game uses.
        loadEncryptedResources(activity);
        // A running game instance is killed first, so the floating window start opens a fresh
        // process.
        if(LevelManager.isGameRunning(activity)) {
            McInstallInfoUtil.killMc(activity);
        }

        // Clears the safe mode flag, so this start runs in normal mode.
        SettingsStore.setZzSafeMode(activity, false);
        startMcWithFloat(activity);
    }

    public static void startGame(final Activity activity, final Integer startType) {
        // The "start mc success" line is written to startGame.txt before any checks. It is written
        // even when a dialog below stops the start.
        CrashHandler.getInstance().appendTimestamp(logBuffer, "start mc success");
        CrashHandler.getInstance().appendLogFile(logBuffer.toString(), startGameLogFile);
        if(checkOfficialVersion) {
            McInstallInfoUtil.init(activity);
            LauncherMcVersion mcv = McInstallInfoUtil.mcv;
            // Under 0.14, patches above 3 are refused with one dialog, and patch 1 with beta 1 or
            // 2 with another. Any version outside 0.14 must report isOfficial, or a third dialog
            // ends the start.
            if(mcv.getMajor().intValue() == 0 && mcv.getMinor().intValue() == 14) {
                if(mcv.getPatch().intValue() > 3) {
                    DialogHelper.showOfficialUseDialog(activity, activity.getResources().getString(com.duowan.groundhog.mctools.R.string.dialog_tips_14_99));
                    return;
                }

                if(mcv.getPatch().intValue() == 1 & (mcv.getBeta().intValue() == 1 || mcv.getBeta().intValue() == 2)) {
                    DialogHelper.showOfficialUseDialog(activity, activity.getResources().getString(com.duowan.groundhog.mctools.R.string.dialog_tips_14_yyb));
                    return;
                }
            } else if(!mcv.isOfficial) {
                DialogHelper.showOfficialUseDialog(activity, activity.getResources().getString(com.duowan.groundhog.mctools.R.string.dialog_tips_check_official));
                return;
            }
        }

        // Only a plug start needs prepareStartMc. When it returns false, the restart dialog has
        // taken over and nothing else happens here.
        if(Constant.startMcWithPlug == startType && !prepareStartMc(activity)) {
            return;
        }

        int sdkInt = Build.VERSION.SDK_INT;
        // The stored world location is cleared on every start attempt that passes the checks
        // above.
        SettingsStore.setWorldLocation(activity, "");
        // The add-on suggestion appears only for game versions in the range the two helper names
        // describe, and only until the user ticks "don't show again" (addon_suggest_shutdown).
        if(McInstallInfoUtil.isNewerThan_1_0_4_0() && McInstallInfoUtil.isOlderThanX(LauncherMcVersion.fromVersionString("1.0.4.11")) && !LauncherUtil.getPrefs(0).getBoolean("addon_suggest_shutdown", false)) {
            showAddonSuggestDialog(activity, startType);
        } else {
            showMemCleanDialog(activity, startType);
        }

    }

    /**
     * Final branch of every start path: memory clean screen, direct launch or checked launch with
     * the floating window.
     */
    public static void startGameWithPlug(final Activity activity, boolean isEnableMemClean, Integer startType) {
        // A plug start needs floating window support; without it the method returns silently.
        if(startType != null && startType.equals(Constant.startMcWithPlug) && !UiUtil.isFloatSupported(activity)) {
            return;
        }
        // the memory clean screen frees memory first, then starts the game the same way
        if(isEnableMemClean) {
            // startType must not be null here, because intValue is called on it; the type goes
            // along as the "startType" extra.
            activity.startActivity(new Intent(activity, com.duowan.groundhog.mctools.activity.memoryClean.MemoryCleanActivity.class).putExtra("startType", startType.intValue()));
            return;
        }

        // Any type other than startMcInternal goes through checkAndStartGame, which may still fall
        // back to a plain launch.
        if(startType.equals(Constant.startMcInternal)) {
            launchMinecraftPe(activity);
        } else {
            checkAndStartGame(activity);
        }

    }

    /**
     * objects holds key/value pairs, but only the first pair is read, and only when the count is
     * even. An odd count or null skips parsing.
     */
    public static void handleStartParams(Activity activity, Object... objects) {
        String objectId = null;
        try {
            if(objects != null && objects.length % 2 == 0) {
                String key = String.valueOf(objects[0]);
                // Key "TopicDetailActivity" resets the live post id and leaves no object id. Key
                // "objectId" takes the second element as the id.
                if(key.equals("TopicDetailActivity")) {
                    Constant.GAME_LIVE_POSTID = 0L;
                    objectId = null;
                } else if(key.equals("objectId")) {
                    objectId = String.valueOf(objects[1]);
                } else if(key.equals("home")) {
                    key = String.valueOf(objects[1]);
                    boolean isHome = key.equals("1");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A China edition install, or any object id, shows the NetEase tip instead of starting the
        // game.
        if(GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode() || objectId != null) {
            UiUtil.showNetEaseTip(activity, objectId);
            return;
        }

        try {
            // A fresh log for this attempt. The catch below records the failure reason into it and
            // writes it to startGame.txt.
            CrashHandler.getInstance().clearBuffer(logBuffer);
            StatisticsUtil.reportEvent(activity, "start_mc_btn", "");
            SettingsStore.isFloatingWindowStatus(activity);
            // Without the game installed, the download page opens and this activity is finished.
            if(!McInstallInfoUtil.isInstallMc(activity)) {
                UiUtil.openDownloadGame(activity);
                activity.finish();
                return;
            }

            launchMinecraftPe(activity);
        } catch (Exception ex) {
            CrashHandler.getInstance().appendTimestamp(logBuffer, "fail to start mc " + ex.getMessage());
            CrashHandler.getInstance().appendLogFile(logBuffer.toString(), startGameLogFile);
            ex.printStackTrace();
        }

    }

    public static void setAppContext(Context appContext) {
        GameUtils.appContext = appContext;
    }

    /**
     * Sends one stat GET on the Engine executor and returns at once. The response is only logged,
     * and errors are printed.
     */
    public static void setMcResourceStart(final Context context, final int st, final int oid, final int ot, final int pt) {
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The millisecond timestamp makes each request URL differ, e.g.
                    // "?st=1&ot=2&pt=3&oid=42&t=1700000000000".
                    String query = "?st=" + st + "&ot=" + ot + "&pt=" + pt + "&oid=" + oid + "&t=" + System.currentTimeMillis();
                    String url = HttpEngine.statUrl(query);
                    String msg = HttpClientHolder.fetchText(context, url);
                    LogUtil2.debug(GameUtils.logTag, "setMcResourceStart->" + msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
    }

    /**
     * Posts a stat on the Engine executor. Only st == 2 with ot == 2 takes the two-step path that
     * reports back through handler; every other pair sends one plain stat GET.
     */
    public static void reportUserStat(final Context context, final int st, final long oid, final int ot, final int pt, final Handler handler) {
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String msg;
                    String query;
                    String url;
                    if (st == 2 && ot == 2) {
                        Gson gson = new Gson();
                        // For example, oid 42 gives "/userStatRecord/2/2/42.html", which is
                        // posted, and its JSON reply is read as a string map holding "code" and
                        // "msg".
                        String urlStr = "/userStatRecord/" + st + "/" + ot + "/" + oid + ".html";
                        String recordUrl = HttpEngine.buildUrl(urlStr);
                        msg = AppUtil.postRequest(context, recordUrl);
                        Type type = new TypeToken<Map<String, String>>() {}.getType();
                        Map<String,String> map = (Map<String,String>)gson.fromJson(msg, type);
                        if (map != null) {
                            Object codeObj = (Object)map.get("code");
                            String code = codeObj.toString();
                            Object msgObj = (Object)map.get("msg");
                            String resultMsg = msgObj.toString();
                            if (!StringUtil.isBlank(code)) {
                                if (handler != null) {
                                    Message message = handler.obtainMessage();
                                    message.obj = resultMsg;
                                    message.arg1 = Integer.valueOf(code);
                                    // The handler gets what = 10086, arg1 = the numeric code and
                                    // obj = the server's msg text, before the code is checked for
                                    // 200.
                                    message.what = 10086;
                                    handler.sendMessage(message);
                                }
                                // Only a "200" reply leads to the second request, a stat GET that
                                // also carries the logged-in user's id as uid.
                                if (code.equals("200")) {
                                    // 状态OK, 继续统计
                                    MyApplication app = (MyApplication)context.getApplicationContext();
                                    query = "?st=" + st + "&ot=" + ot + "&pt=" + pt + "&oid=" + oid + "&uid=" + app.getLoginUserId() + "&t=" + System.currentTimeMillis();
                                    url = HttpEngine.statUrl(query);
                                    msg = HttpClientHolder.fetchText(context, url);
                                }
                            }
                        }
                    } else {
                        query = "?st=" + st + "&ot=" + ot + "&pt=" + pt + "&oid=" + oid + "&t=" + System.currentTimeMillis();
                        url = HttpEngine.statUrl(query);
                        msg = HttpClientHolder.fetchText(context, url);
                    }
                    // Logs the last response under the same label as setMcResourceStart.
                    LogUtil2.debug(GameUtils.logTag, "setMcResourceStart->" + msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public static void reportResourceStart(Context context, long oid, int ot, int pt) {
        // st 3 always takes the single-request path of reportUserStat, with no handler callback.
        reportUserStat(context, 3, oid, ot, pt, null);
    }

    /**
     * Copies a world folder under a new name and then renames the copy's level. callback gets 1
     * and the target folder on failure; on success the renaming is left to
     * LevelManager.changeMapName with the same callback.
     */
    public static void saveMap(Context context, String path, WorldItem map, Callback callback) {
        File folder = null;

        try {
            String srcFolderPath = map.getFolder().getPath();
            ToastUtil.showToast(context, "源文件:" + srcFolderPath);
            LogRecorder.getInstance().record("savemap", "srcFolderPath:" + srcFolderPath);
            // The target path swaps the last occurrence of the world's true name for the new name.
            // For example, ".../minecraftWorlds/abc" with true name "abc" and path "def" gives
            // ".../minecraftWorlds/def".
            int nameIndex = srcFolderPath.lastIndexOf(map.getTrueName());
            String destFolderPath = nameIndex < 0 ? srcFolderPath : srcFolderPath.substring(0, nameIndex) + path + srcFolderPath.substring(nameIndex + map.getTrueName().length());
            ToastUtil.showToast(context, "原名称:" + map.getTrueName() + ",保存名称:" + path);
            LogRecorder.getInstance().record("savemap", "TrueName:" + map.getTrueName() + ",name:" + path);
            // When the true name isn't in the path, or the new name equals it, the target would be
            // the source itself, so "-" is appended to keep the copy separate.
            if(destFolderPath.equals(srcFolderPath)) {
                destFolderPath = destFolderPath + "-";
            }

            LogRecorder.getInstance().record("savemap", "destFolderPath:" + destFolderPath);
            ToastUtil.showToast(context, "保存路径:" + destFolderPath);
            boolean flag = GameWorldManager.copyFolder(srcFolderPath, destFolderPath);
            ToastUtil.showToast(context, "copyFolder:" + flag);
            LogRecorder.getInstance().record("savemap", "copyFolder:" + flag);
            // folder is set only after the copy. If an exception is thrown earlier, the catch
            // passes null to the callback.
            folder = new File(destFolderPath);
            if(flag) {
                File levelNameFile = new File(destFolderPath, "levelname.txt");
                // If the copy has a levelname.txt, the new name is written into it through
                // FileUtil.appendText.
                if(levelNameFile.isFile() && levelNameFile.exists()) {
                    FileUtil.appendText(levelNameFile, path, false);
                    ToastUtil.showToast(context, "levelname.txt 存在");
                }

                // context is cast to Activity here, so a non-Activity context fails with a
                // ClassCastException, which the catch reports as a failed save.
                LevelManager.changeMapName(folder, path, (Activity)context, callback);
            } else {
                ToastUtil.showToastRes(context.getApplicationContext(), com.duowan.groundhog.mctools.R.string.map_save_faild);
                // A failed copy removes whatever part of the target folder was written, and the
                // recorded save log is flushed.
                FileUtil.deleteFile(folder);
                LogRecorder.getInstance().flush();
                if(callback != null) {
                    callback.invoke(1, folder);
                }
            }
        } catch (Exception ex) {
            ToastUtil.showToast(context, "存档失败：" + ex.getMessage());
            LogRecorder.getInstance().record("savemap", "save map error:" + ex.getMessage());
            ToastUtil.showToastRes(context.getApplicationContext(), com.duowan.groundhog.mctools.R.string.map_save_faild);
            LogRecorder.getInstance().flush();
            if(callback != null) {
                callback.invoke(1, folder);
            }
        }

    }

    /**
     * A path to an existing file is sent as a PNG stream; any other value sends text only.
     */
    public static void shareToQq(Context context, String title, String subject, String content, String imageUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if(imageUrl != null && !imageUrl.equals("")) {
            File imageFile = new File(imageUrl);
            if(imageFile.exists() && imageFile.isFile()) {
                intent.setType("image/png");
                Uri imageUri = Uri.fromFile(imageFile);
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            } else {
                intent.setType("text/plain");
            }
        } else {
            intent.setType("text/plain");
        }

        // The intent names QQ's JumpActivity explicitly, so it targets that app and not other
        // share targets.
        ComponentName componentName = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        intent.setComponent(componentName);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        // A new task, so a non-Activity context can start the chooser.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Compares the version stored at the last check with the installed one. A China or coexist
     * install is always treated as compatible.
     */
    public static boolean isVersionCompatible() {
        String localCurrentVersion = SettingsStore.getMcCurrentVersion(appContext);
        String currentVersion = McInstallInfoUtil.getMCVersion(appContext);
        if(GameWorldManager.getInstallType() != InstallGameTypeEnums.ChinaGame.getCode() && GameWorldManager.getInstallType() != InstallGameTypeEnums.coexistGame.getCode()) {
            Log.d("Mc/Launche2", "localVersion=" + localCurrentVersion + ", currentVersion=" + currentVersion);
            // On the first check nothing is stored yet, so the current version is saved and false
            // is returned, which makes prepareStartMc show the restart dialog once.
            if(localCurrentVersion == null) {
                SettingsStore.setMcCurrentVersion(appContext, currentVersion);
                return false;
            }

            if(!localCurrentVersion.equals(currentVersion)) {
                McVersion localVersion = McVersion.fromVersionString(localCurrentVersion);
                McVersion version = McVersion.fromVersionString(currentVersion);
                if(localVersion.getMajor() != version.getMajor()) {
                    return false;
                }

                if(localVersion.getMinor() != version.getMinor()) {
                    return false;
                }

                if(localVersion.getMinor().intValue() == 14 && localVersion.getPatch() != version.getPatch()) {
                    return false;
                }

                if(localVersion.getMinor().intValue() == 15 && localVersion.getPatch() != version.getPatch()) {
                    return false;
                }

                if(localVersion.getMinor().intValue() == 15 && localVersion.getPatch() == version.getPatch() && localVersion.getBeta() != version.getBeta()) {
                    return false;
                }

                if(localVersion.getMajor().intValue() == 1 && localVersion.getMinor().intValue() == 0 && localVersion.getPatch() != version.getPatch()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns true when the message is new and has been handed to writeModLog. A message found
     * anywhere in the cache, even as part of an earlier longer message, counts as a repeat and
     * returns false.
     */
    public static boolean logModMessageOnce(String content) {
        if(modLogCache.toString().indexOf(content) < 0) {
            modLogCache.append(content);
            modLogCache.append("\r\n");
            writeModLog(content);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same scaling as formatNumber, with fav_count_new as the template.
     */
    public static String formatStoreCount(Integer count) {
        return formatNumber(count, MyApplication.getInstance().getResources().getString(R.string.fav_count_new));
    }

    /**
     * Shared scaler for the single-value templates. The scaled text fills the template's one
     * format slot.
     */
    public static String formatNumber(Integer count, String tmplate) {
        if(count != null) {
            try {
                return count.intValue() > 10000000?String.format(tmplate, new Object[]{String.format("%.1f", new Object[]{Float.valueOf((float)count.intValue() / 1.0E7F)}) + MyApplication.getInstance().getResources().getString(com.duowan.groundhog.mctools.R.string.label_million)}):(count.intValue() > 10000?String.format(tmplate, new Object[]{String.format("%.1f", new Object[]{Float.valueOf((float)count.intValue() / 10000.0F)}) + MyApplication.getInstance().getResources().getString(com.duowan.groundhog.mctools.R.string.label_wan)}):(count.intValue() > 1000?String.format(tmplate, new Object[]{String.format("%.1f", new Object[]{Float.valueOf((float)count.intValue() / 1000.0F)}) + MyApplication.getInstance().getResources().getString(com.duowan.groundhog.mctools.R.string.label_thousand)}):String.format(tmplate, new Object[]{String.valueOf(count)})));
            } catch (Exception ex) {
                ex.printStackTrace();
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * The kill follows startActivity at once, so the new StarActivity comes up in a fresh process.
     */
    public static void restartToStarActivity() {
        Intent intent = new Intent(appContext, StarActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application
        // context; the process is then killed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
        // Kills this process, so no code after this call runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** Opens the game with an extra for it (the resource it is to open: "objectId"). */
    public static void launch(Activity activity, String key, String value) {
        try {
            // getLaunchIntentForPackage returns null when the game isn't installed. putExtra then
            // throws, and the catch only prints the error.
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.mojang.minecraftpe");
            launchIntent.putExtra(key, value);
            activity.startActivity(launchIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the game package with no extras. This is the fallback of every failed check in
     * checkAndStartGame. If the game is missing, the error is printed and nothing starts.
     */
    public static void launchMinecraftPe(Activity activity) {
        try {
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.mojang.minecraftpe");
            activity.startActivity(launchIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Writes run on the Engine executor and only while the debug mode switch is on. When it is off
     * the message is dropped, though logModMessageOnce has already cached it.
     */
    public static void writeModLog(final String content) {
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if(SettingsStore.isDebugModeSwitch(GameUtils.appContext)) {
                    try {
                        if(GameUtils.modLogFileName == null) {
                            // The first write of a session picks a file name from the current date
                            // (DateUtil.dateCompact), and later writes reuse it until
                            // clearModLogState.
                            GameUtils.modLogFileName = DateUtil.dateCompact.format(new Date()) + ".txt";
                        }

                        // The log folder is "/melvator/modlog/" under the storage path and is
                        // created on first use.
                        File logDir = new File(StorageUtils.getStoragePath(), "/melvator/modlog/");
                        File modFile = new File(logDir, GameUtils.modLogFileName);
                        if(GameUtils.gameVersion == null) {
                            GameUtils.gameVersion = McInstallInfoUtil.getMCVersion(GameUtils.appContext);
                        }

                        if(GameUtils.selbeZoVersion == null) {
                            GameUtils.selbeZoVersion = McInstallInfoUtil.getVersionName(GameUtils.appContext, GameUtils.appContext.getPackageName());
                        }

                        if(!logDir.exists()) {
                            logDir.mkdirs();
                        }

                        if(!modFile.exists()) {
                            modFile.createNewFile();
                        }

                        // Each entry is wrapped in CRLF and tagged with the game version and this
                        // app's version name, both read once and cached in the static fields.
                        FileUtil.appendText(modFile, "\r\n" + content + ";gameVersion:" + GameUtils.gameVersion + ";selbeZo:" + GameUtils.selbeZoVersion + "\r\n", true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Same check as checkAndStartGame uses to choose the floating window path, but it returns a
     * result instead of launching. It returns false on any exception and doesn't load the
     * whitelist itself.
     */
    public static boolean isVersionWhitelisted(Context context) {
        try {
            String mcVersion = McInstallInfoUtil.getMCVersion(context);
            McVersion version = McVersion.fromVersionString(mcVersion);
            if(LauncherManager.getInstance().getLauncherFunc() == null) {
                return false;
            }

            // Despite the variable name, this first holds the newest supported game version; it is
            // reused for the package name below.
            String packageName = LauncherManager.getInstance().getLauncherFunc().getSupportNewestGameVersion();
            if(StringUtil.isBlank(packageName)) {
                return false;
            }

            McVersion newestSupportVersion = McVersion.fromVersionString(packageName);
            // A game newer than the plugin supports must be whitelisted; any other version passes.
            if(version.isNewer(newestSupportVersion)) {
                packageName = McInstallInfoUtil.getVersion(context);
                return Constant.gameWhiteList.containsKey(packageName) && Constant.gameWhiteList.get(packageName).contains(mcVersion);
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Same scaling as formatNumber, with rate_count_new as the template.
     */
    public static String formatRatingCount(Integer count) {
        return formatNumber(count, MyApplication.getInstance().getResources().getString(R.string.rate_count_new));
    }

    /**
     * Stores the installed game version only when none is stored yet; an existing value is never
     * replaced here.
     */
    public static void ensureVersionSaved() {
        if(StringUtil.isBlank(SettingsStore.getMcCurrentVersion(appContext))) {
            String mvVersion = McInstallInfoUtil.getMCVersion(appContext);
            SettingsStore.setMcCurrentVersion(appContext, mvVersion);
        }

    }

    /**
     * Checks the paid (encryptType 2) resources in use and prepares EncryptUtil for them: the skin
     * flag, the set of allowed encrypted scripts, and a map of paid texture packs. Each resource
     * must match its recorded MD5 and belong to the logged-in user; the other cases are reported
     * as stat events.
     */
    public static void loadEncryptedResources(Activity activity) {
        String jsOpened = AppUtil.getJsOpened();
        String[] jsOpenedArr = jsOpened.split(",");
        McResourcesDao dao = new McResourcesDao(activity);

        try {
            // Both EncryptUtil values are reset first, so a check that fails or throws below
            // leaves them unset for this start.
            EncryptUtil.isEncryptSkin = false;
            EncryptUtil.encryptPlugin.clear();
            SharedPreferences prefs = LauncherUtil.getPrefs(1);
            String playerSkin = prefs == null?null:prefs.getString("player_skin", (String)null);
            File skinFile;
            if(!StringUtil.isBlank(playerSkin)) {
                // A ".png" setting means the skin was copied to custom.png under the game's
                // folder, so that file is hashed; any other value is used as the file path itself.
                if(playerSkin.endsWith(".png")) {
                    String storagePath = StorageUtils.getStoragePath();
                    skinFile = new File(storagePath, "/games/com.mojang/minecraftpe/custom.png");
                } else {
                    skinFile = new File(playerSkin);
                }

                // The resource id is the file name up to its first dot, e.g. "/x/12345.png" gives
                // 12345. A name that isn't a number throws from Long.valueOf and ends the skin
                // check through the catch.
                String fileName = playerSkin.substring(playerSkin.lastIndexOf("/") + 1, playerSkin.length());
                String[] resourceId = fileName.split("\\.");
                McResources skinRes = dao.getById(Long.valueOf(resourceId[0]).longValue());
                if(skinRes != null && skinRes.getEncryptType().intValue() == 2) {
                    String md5Str = (new MD5()).getMD5(skinFile);
                    Map params = new HashMap();
                    // Failures are checked in order: wrong MD5, then no login (user id -1), then
                    // wrong owner. Each reports a "decrypt_skin" event keyed by the reason and
                    // calls ResourceCache.requestResource. Only a file that passes all three sets
                    // isEncryptSkin.
                    if(!md5Str.equalsIgnoreCase(skinRes.getMd5())) {
                        params.put("md5", resourceId[0]);
                        StatisticsUtil.reportEvent(activity, "decrypt_skin", params);
                        ResourceCache.requestResource((String)null, activity);
                    } else if(MyApplication.getInstance().getLoginUserId() == -1L) {
                        params.put("unLogin", resourceId[0]);
                        StatisticsUtil.reportEvent(activity, "decrypt_skin", params);
                        ResourceCache.requestResource((String)null, activity);
                    } else if(skinRes.getUserId() == MyApplication.getInstance().getLoginUserId()) {
                        EncryptUtil.isEncryptSkin = true;
                    } else {
                        params.put("userIdError", resourceId[0]);
                        StatisticsUtil.reportEvent(activity, "decrypt_skin", params);
                        ResourceCache.requestResource((String)null, activity);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Scripts that fail the encryption checks are dropped from the opened list
        ArrayList<String> keepJsOpenArr = new ArrayList<>();

        // Each entry is split at its last dot, e.g. "123.js" gives id "123" and suffix ".js". A
        // blank entry, or one with no dot, isn't added to keepJsOpenArr.
        for(String js : jsOpenedArr) {
            try {
                if(!StringUtil.isBlank(js) && js.indexOf(".") != -1) {
                    String resId = js.substring(0, js.lastIndexOf("."));

                    try {
                        // A name before the dot that isn't a number isn't a store resource, so it
                        // is kept unchecked.
                        Long.valueOf(resId);
                    } catch (Exception ex) {
                        keepJsOpenArr.add(js);
                        continue;
                    }

                    int point = js.lastIndexOf(".");
                    String suffix = js.substring(point, js.length());
                    // Scripts with no encrypted record, or no MD5, are kept without a check.
                    McResources res = dao.findByTypeAndIdAndEncryptType(McResourceBaseTypeEnums.Script.getCode(), resId, 2);
                    if(res != null && res.getMd5() != null) {
                        MD5 util = new MD5();
                        // The hashed file is the script's title plus the entry's suffix under
                        // /mctools/scripts/ on external storage.
                        File file = new File(Environment.getExternalStorageDirectory(), "/mctools/scripts/" + res.getTitle() + suffix);
                        String encryMD5 = util.getMD5(file);
                        Map param = new HashMap();
                        // A wrong MD5, no login or another owner leaves the entry out of
                        // keepJsOpenArr. Only a script that passes all three is added to
                        // encryptPlugin and kept.
                        if(!encryMD5.equalsIgnoreCase(res.getMd5())) {
                            param.put("md5", String.valueOf(res.getId()));
                        } else if(MyApplication.getInstance().getLoginUserId() == -1L) {
                            param.put("unLogin", String.valueOf(res.getId()));
                        } else if(res.getUserId() != MyApplication.getInstance().getLoginUserId()) {
                            param.put("userIdError", String.valueOf(res.getId()));
                        } else {
                            EncryptUtil.encryptPlugin.add(res.getTitle() + suffix);
                            StatisticsUtil.reportEvent(activity, "decrypt_plugin", param);
                            keepJsOpenArr.add(js);
                        }
                    } else {
                        keepJsOpenArr.add(js);
                    }
                }
            } catch (Exception ex) {
                // An entry whose check throws is dropped as well, because it never reaches
                // keepJsOpenArr.
                ex.printStackTrace();
            }
        }

        // The saved opened list now holds only the entries kept above.
        AppUtil.saveJsOpenedList(keepJsOpenArr);
        keepJsOpenArr.clear();

        try {
            Map payTextureMap = new HashMap();
            // Base type 4 with encrypt type 2 selects the paid texture records. Each one expects
            // its pack under games/com.mojang/resource_packs/<id>.
            List<McResources> textures = dao.listByBaseTypeAndEncryptType(4, 2);
            if(textures != null) {
                for(McResources texture : textures) {
                    File storageDir = Environment.getExternalStorageDirectory();
                    File texturePath = new File(storageDir, "games/com.mojang/resource_packs/" + texture.getId());
                    String texturePackName = com.duowan.groundhog.mctools.activity.texture.TexturePackManager.getInstance(activity).getPackNameCached(texturePath);
                    if(!StringUtil.isBlank(texturePackName)) {
                        // A cached name containing "#@#!!#@#" is cut to the part before it.
                        if(texturePackName.indexOf("#@#!!#@#") > -1) {
                            texturePackName = texturePackName.split("#@#!!#@#")[0];
                        }

                        // Each value packs three fields split by ";": the pack's absolute path,
                        // its expected MD5, and its owner's user id.
                        payTextureMap.put(texturePackName, texturePath.getAbsolutePath() + ";" + texture.getMd5() + ";" + texture.getUserId());
                    }
                }

                // When no pack qualifies, setPayTextureMap isn't called, so the map EncryptUtil
                // held before is left as it was.
                if(payTextureMap.size() > 0) {
                    EncryptUtil.setPayTextureMap(payTextureMap);
                    payTextureMap.clear();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private static void showMemCleanDialog(final Activity activity, final Integer _startType) {
        SharedPreferences prefs = LauncherUtil.getPrefs(0);
        // Memory clean is on unless the "isEnableMemClean2" preference is set to false.
        final boolean isEnableMemClean = prefs.getBoolean("isEnableMemClean2", true);
        boolean isVersionWhitelisted = isVersionWhitelisted(activity);
        EncryResourceDialog encryDialog = new EncryResourceDialog(activity, isVersionWhitelisted, new EncryResourceDialog.ResourceDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(int startType) {
                // A chosen type of -1 or less means the dialog picked none, so the type this
                // dialog was opened with is used.
                if(startType <= -1) {
                    startType = _startType.intValue();
                }

                GameUtils.startGameWithPlug(activity, isEnableMemClean, Integer.valueOf(startType));
            }
        });
        encryDialog.setPaid(true);
        // Paid resources are offered only for a non-internal start on a whitelisted version;
        // otherwise the dialog is marked unpaid.
        if(_startType == Constant.startMcInternal || !isVersionWhitelisted) {
            encryDialog.setPaid(false);
        }

        // When loadResources returns false the dialog isn't shown, and the start goes on at once
        // with the original type.
        boolean flag = encryDialog.loadResources();
        if(flag) {
            encryDialog.show();
        } else {
            startGameWithPlug(activity, isEnableMemClean, _startType);
        }

    }

    /**
     * Returns true only when the game version matches the stored one and the launcher plugin is
     * loaded. Otherwise it resets the texture pack, the opened scripts and the loaded item data,
     * so nothing made for the old version carries over, and returns the restart dialog's result.
     */
    public static boolean prepareStartMc(Context context) {
        boolean isSameVersion = isVersionCompatible();
        Log.d("Mc/Launche2", "isSameVersion=" + isSameVersion);
        if(isSameVersion && LauncherManager.getInstance().getLauncherFunc() != null) {
            return true;
        } else {
            TexturePackManager.getInstance().resetTexturePack();
            AppUtil.clearJsOpened();
            Material.materialTypeDataMaps.clear();
            return DialogHelper.showRestartGameDialog(context, isSameVersion);
        }
    }

    /**
     * Starts only when the launcher plugin is available; otherwise it reports
     * "plugin_not_available" and does nothing. Any exception is reported as "plugin_load_fail" and
     * shown as a long toast.
     */
    private static void startMcWithFloat(Activity activity) {
        LauncherManager manager = LauncherManager.getInstance();

        try {
            BuglyLog.d("mc_version", McInstallInfoUtil.getLauncherMcVersion(activity) == null?"":McInstallInfoUtil.getLauncherMcVersion(activity).toString());
            if(manager.isPluginAvailable()) {
                try {
                    // The game's options get game_haseverloggedintoxbl = 0 written back before
                    // each floating window start. If this step fails, the start still goes ahead.
                    Options options = OptionsUtil.getInstance().getOptions();
                    if(options != null) {
                        options.setGame_haseverloggedintoxbl(0);
                        OptionsUtil.getInstance().writeOptions(options);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                manager.getLauncherFunc().startMcWithFloatWindow(activity);
                StatisticsUtil.reportEvent(activity, "start_mc_float", (String)null);
            } else {
                StatisticsUtil.reportEvent(activity, "plugin_not_available", (String)null);
                Log.d("Mc/Launcher", "plugin is not available yet!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            StatisticsUtil.reportEvent(activity, "plugin_load_fail", (String)null);
            ToastUtil.showToastResWithDuration(activity.getApplicationContext(), com.duowan.groundhog.mctools.R.string.launcher_start_mc_fail, Toast.LENGTH_LONG);
        }

    }

    /**
     * Both the confirm button and the checkbox lead somewhere: confirm continues to
     * showMemCleanDialog, and the checkbox sets the preference that makes startGame skip this
     * dialog in future.
     */
    private static void showAddonSuggestDialog(final Activity activity, final Integer startType) {
        View view = LayoutInflater.from(activity).inflate(com.duowan.groundhog.mctools.R.layout.addon_suggest_dialog, null);
        final Dialog dialog = new Dialog(activity, R.style.loading_dialog);
        TextView tv = (TextView)view.findViewById(com.duowan.groundhog.mctools.R.id.tv_switch_version);
        tv.setText(Html.fromHtml("<u>切换版本</u>"));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Switch version" opens the game download page and drops this start.
                UiUtil.openDownloadGame(activity);
                dialog.dismiss();
            }
        });
        CheckBox checkBox = (CheckBox)view.findViewById(com.duowan.groundhog.mctools.R.id.tip);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences prefs = LauncherUtil.getPrefs(0);
                if(prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // commit writes the choice synchronously, so the next startGame call already
                    // sees it.
                    editor.putBoolean("addon_suggest_shutdown", isChecked);
                    editor.commit();
                }

            }
        });
        view.findViewById(com.duowan.groundhog.mctools.R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(com.duowan.groundhog.mctools.R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameUtils.showMemCleanDialog(activity, startType);
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    /**
     * The first call works out the answer and stores it in sdkCheckState; later calls return the
     * stored answer without parsing again.
     */
    public static boolean isAndroidSixOrNewer() {
        if(sdkCheckState == -1) {
            int checked = 1;

            try {
                // The release's major number is parsed, e.g. "6.0.1" gives 6 and "10" gives 10; a
                // parse failure leaves 1, so the result is false.
                checked = Integer.valueOf(Build.VERSION.RELEASE.split("\\.")[0]).intValue();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Both the supported-device check and a major release number of at least 6 are needed
            // for true.
            if(DeviceUtil.isSupportedDevice() && checked >= 6) {
                sdkCheckState = 1;
                return true;
            }

            sdkCheckState = 0;
            return false;
        } else {
            return sdkCheckState == 1;
        }
    }

    /**
     * Always shows the restart dialog, as for a version mismatch, and returns its result.
     */
    public static boolean checkAndStartMc(Context context) {
        return DialogHelper.showRestartGameDialog(context, false);
    }

    /**
     * Runs only while the whitelist is null or empty. It reads ConfigModule.txt from the app's
     * files folder, and each "gameFlowWinWhiteList" object maps its "appCode" to its "gameCode".
     */
    public static void loadGameWhiteList() {
        try {
            if(Constant.gameWhiteList == null || Constant.gameWhiteList.size() < 1) {
                String configPath = MyApplication.getInstance().getFilesDir().getPath() + File.separator + "ConfigModule.txt";
                File file = new File(configPath);
                String json = FileUtil.readText(file);
                if(!StringUtil.isBlank(json)) {
                    JSONObject jsonObject = new JSONObject(json);
                    if(jsonObject.has("gameFlowWinWhiteList")) {
                        JSONArray jArray = jsonObject.getJSONArray("gameFlowWinWhiteList");

                        for(int i = 0; i < jArray.length(); ++i) {
                            JSONObject obj = jArray.getJSONObject(i);
                            String packageName = obj.getString("appCode");
                            String versionName = obj.getString("gameCode");
                            // A later entry with the same appCode replaces the earlier one. A
                            // parse error part way through keeps the entries added before it.
                            Constant.gameWhiteList.put(packageName, versionName);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * True when any of the five pending counts (maps, skins, textures, plugins, seeds) is above
     * zero.
     */
    public static boolean hasPendingUpdates(Context context) {
        MyApplication myApp = (MyApplication)context.getApplicationContext();
        return myApp.getMapCount() > 0 || myApp.getSkinCount() > 0 || myApp.getTextureCount() > 0 || myApp.getPluginCount() > 0 || myApp.getSeedCount() > 0;
    }

    /** Shows the main screen's mark of new resources again if any are pending. */
    public static void refreshResourceState(MainActivity activity) {
        activity.showResourceTip();
    }

    /**
     * Ends a mod log session: the next message counts as new again and goes to a new date-named
     * file, with both versions read again.
     */
    public static void clearModLogState() {
        modLogCache.delete(0, modLogCache.toString().length());
        modLogFileName = null;
        gameVersion = null;
        selbeZoVersion = null;
    }

    /**
     * Blocks the calling thread for 200 ms, then restores the map backup stored as
     * "<first>;<second>". Text without ";" is skipped, and a failure is printed.
     */
    public static void restoreFloatWindow(Context context) {
        try {
            Thread.sleep(200L);
            String backupInfo = SettingsStore.getMapbackupPath(context);
            if(backupInfo != null && backupInfo.indexOf(";") > -1) {
                String[] param = backupInfo.split(";");
                // Both parts must be present; "a;" splits to a single element, and the index error
                // is caught by the catch below.
                MapRestorer.restoreMap(context, param[0], param[1], true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The toast appears only when safe mode was on and has just been turned off.
     */
    public static void closeSafeMode(Context context) {
        boolean showToast = SettingsStore.isZzSafeMode(context);
        if(showToast) {
            SettingsStore.setZzSafeMode(context, false);
            ToastUtil.showToastResLong(context.getApplicationContext(), com.duowan.groundhog.mctools.R.string.toast_close_safemode);
        }

    }

    /** What a newly loaded world's screens need of the game: its version's item table. */
    public static void reloadGame(Context context) {
        loadMaterialData(context);
    }

    /**
     * Loads the item table only while Material.materialTypeDataMaps is null or empty.
     * prepareStartMc clears it, so a later call loads the table again.
     */
    public static void loadMaterialData(Context context) {
        try {
            if(Material.materialTypeDataMaps == null || Material.materialTypeDataMaps.isEmpty()) {
                McVersion version = McVersion.fromVersionString(McInstallInfoUtil.getMCVersion(context));
                int itemDataXml;
                MaterialLoader loader;
                if(version.getMajor().intValue() >= 1 && (version.getMinor().intValue() == 0 && version.getPatch().intValue() >= 5 || version.getMinor().intValue() > 0)) {
                    if(version.getMajor().intValue() >= 1 && version.getMinor().intValue() >= 1 && (version.getPatch().intValue() > 0 || version.getPatch().intValue() == 0 && version.getBeta().intValue() >= 4)) {
                        itemDataXml = com.duowan.groundhog.mctools.R.xml.item_data_110;
                    } else {
                        itemDataXml = com.duowan.groundhog.mctools.R.xml.item_data_105;
                    }

                    loader = new MaterialLoader(context.getResources().getXml(itemDataXml));
                    loader.run();
                } else if(version.getMajor().intValue() >= 1) {
                    itemDataXml = com.duowan.groundhog.mctools.R.xml.item_data_017;
                    loader = new MaterialLoader(context.getResources().getXml(itemDataXml));
                    loader.run();
                } else if(version.getMajor().intValue() >= 0) {
                    // 0.x picks by minor version, with two late-patch cases: 0.15.90 and later use
                    // item_data_016, and 0.14.99 and later use item_data_015. For example, 0.13
                    // gives item_data_013, and anything below 0.11 gives item_data_010.
                    if(version.getMinor().intValue() >= 17) {
                        itemDataXml = com.duowan.groundhog.mctools.R.xml.item_data_017;
                    } else if(version.getMinor().intValue() >= 16) {
                        itemDataXml = com.duowan.groundhog.mctools.R.xml.item_data_016;
                    } else if(version.getMinor().intValue() >= 15) {
                        if(version.getPatch().intValue() >= 90) {
                            itemDataXml = com.duowan.groundhog.mctools.R.xml.item_data_016;
                        } else {
                            itemDataXml = com.duowan.groundhog.mctools.R.xml.item_data_015;
                        }
                    } else if(version.getMinor().intValue() >= 14) {
                        if(version.getPatch().intValue() >= 99) {
                            itemDataXml = com.duowan.groundhog.mctools.R.xml.item_data_015;
                        } else {
                            itemDataXml = com.duowan.groundhog.mctools.R.xml.item_data_014;
                        }
                    } else if(version.getMinor().intValue() >= 13) {
                        itemDataXml = com.duowan.groundhog.mctools.R.xml.item_data_013;
                    } else if(version.getMinor().intValue() >= 12) {
                        itemDataXml = com.duowan.groundhog.mctools.R.xml.item_data_012;
                    } else if(version.getMinor().intValue() >= 11) {
                        itemDataXml = com.duowan.groundhog.mctools.R.xml.item_data_011;
                    } else {
                        itemDataXml = com.duowan.groundhog.mctools.R.xml.item_data_010;
                    }

                    loader = new MaterialLoader(context.getResources().getXml(itemDataXml));
                    loader.run();
                }

                // Item icons are loaded after the table, and only when the table was empty on
                // entry.
                new MaterialIconLoader(context).run();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    static {
        // Default values of the shared static state. sdkCheckState starts at -1, meaning not yet
        // checked, and checkOfficialVersion starts true.
        logLevel = GameUtils.LOG_LEVEL.VERBOSE;
        downloadCounts = new HashMap();
        rateCounts = new HashMap();
        cachedNames = null;
        lastVersion = null;
        appContext = null;
        jsItems = new HashMap();
        logBuffer = new StringBuffer();
        startGameLogFile = "startGame.txt";
        initialized = false;
        checkOfficialVersion = true;
        sdkCheckState = -1;
        pendingPath = null;
        googlePlayReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Acts only on a package-added broadcast whose data names the store package. The
                // downloaded installer at /mctools/GooglePlay.apk is deleted, and the receiver
                // unregisters itself so this runs once.
                if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) && intent.getDataString().contains("com.android.vending")) {
                    String fileName = String.valueOf(Environment.getExternalStorageDirectory()) + "/mctools/GooglePlay.apk";
                    File file = new File(fileName);
                    if(file.exists()) {
                        file.delete();
                    }

                    if(context != null) {
                        context.unregisterReceiver(this);
                    }
                }

            }
        };
        modLogCache = new StringBuffer();
        modLogFileName = null;
        gameVersion = null;
        selbeZoVersion = null;
    }

    /**
     * The level numbers match android.util.Log's priority constants, VERBOSE 2 through ERROR 6.
     */
    public static enum LOG_LEVEL {
        VERBOSE(2),
        DEBUG(3),
        INFO(4),
        WARN(5),
        ERROR(6);

        public int level;

        private LOG_LEVEL(int level) {
            this.level = level;
        }
    }

    /** The download count in the download_count text, as formatDownloadCount. */
    public static String formatCount(Integer count) {
        // Its result is the same as formatDownloadCount.
        return formatDownloadCount(count);
    }

    /** The download count behind a label such as "this week" (an empty label for the total). */
    public static String formatCountWithLabel(Integer count, String label) {
        // The label is put directly in front of the formatted text, with no space added.
        return label + formatCount(count);
    }

    /** Reports a user's action on an item (st, oid, ot, pt as reportUserStat). */
    public static void reportAction(Context context, int st, long oid, int ot, int pt, Handler handler) {
        // Passes its arguments on unchanged, so st 2 with ot 2 takes reportUserStat's two-step
        // path and reports back through handler.
        reportUserStat(context, st, oid, ot, pt, handler);
    }
}
