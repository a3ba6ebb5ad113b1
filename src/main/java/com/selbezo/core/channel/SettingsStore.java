/*
 * Stores channel and user settings, mostly in the app's default SharedPreferences, through static
 * getter and setter pairs, each bound to a fixed key. Every field and method is static, so there
 * is no instance state and each call is given a Context to reach the preferences. A few readers
 * decode a stored value once and cache the result in a static int field, where -1 means not yet
 * read. The matching setters either update that cache or reset it to -1 so the next read decodes
 * again. Some string settings hold entries tagged with the directory from
 * GameWorldManager.getDataDirectory, and the readers look for "<directory>:<digit>" in them.
 */
package com.selbezo.core.channel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.util.StringUtil;
import com.mcxiaoke.packer.helper.PackerNg;

import java.util.Locale;

/**
 * 渠道和平台用户设置.
 */

public class SettingsStore {

    /**
     * Cached flags shared by the setters and readers below: -1 means nothing cached yet;
     * afterwards 1 means on and 0 means off, except showNewsState, which uses 2 for off.
     */
    public static int pluginNewsState = -1,
            showNewsState = -1,
            resourceFlagState = -1,
            defaultWyGameState = -1;
    public static boolean initialized = false;
    public static String bufferText;
    public static String worldLocation;
    public static int toolsPrefState = -1;
    public static int gameboxOptionState = -1;
    public static int cachedStatus = -1;
    /**
     * Cache for isNaikuaiOptionEnabled; setNaikuaiOption puts it back to -1 so the next call
     * parses the new string.
     */
    public static int naikuaiOptionState = -1;
    /**
     * Key for the string that setNaikuaiOption writes and isNaikuaiOptionEnabled searches for
     * "<data directory>:".
     */
    public static String naikuaiOptionKey = "naikuai_option_key_new";
    /**
     * Key shared by setShowDownloadMcUi and isDownloadMcUiShown, so both methods read and write
     * the same entry.
     */
    public static String showDownloadMcUiKey = "show_download_mc_ui";
    /**
     * setGameboxOption writes under gameboxOptionKey and then resets gameboxOptionState.
     */
    public static String gameboxOptionKey = "gamebox_option_key_new", v4v5OptionKey = "v4v5_option_key";
    /**
     * Cache for isAppsRecommendEnabled; setAppsRecommendChannel resets it to -1.
     */
    public static int appsRecommendState = -1;
    public static int appsRecommendNewState = -1;
    /**
     * Filled on the first getPackerChannel call and returned as is afterwards.
     */
    public static String packerChannel;
    public static int cachedCount = -1;
    public static int zixunNewsState = -1;
    public static String cachedString;
    public static int cachedLevel = -1;
    public static String cachedUrl;
    public static String cachedTag;
    public static int mapNewsState = -1;
    public static int skinNewsState = -1;
    public static int addonNewsState = -1;
    public static int textureNewsState = -1;
    /**
     * setToolsPref uses toolsPrefKey as its key in the "mctools" file; this class never assigns
     * it.
     */
    public static String toolsPrefKey, cachedName;

    //存储是否显示新闻
    public static void setShowNewsOption(Context context, boolean newsShow) {

        // commit writes synchronously, so the flag is on disk before the cache below changes.
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putBoolean("show_news_option", newsShow).commit();
        // Keeps the cache in step with the stored value so isShowNewsOption can skip the
        // preferences read; here 2, not 0, means off.
        showNewsState = newsShow ? 1 : 2;
    }

    /**
     * Reads preferences only while the state is -1 and answers from showNewsState after that; a
     * missing key counts as false and caches 2.
     */
    public static boolean isShowNewsOption(Context context) {

        if (showNewsState == -1) {
            boolean showNew = PreferenceManager
                    .getDefaultSharedPreferences(context).getBoolean(
                            "show_news_option", false);
            if (showNew) {
                showNewsState = 1;
            } else {
                showNewsState = 2;
            }
        }
        return showNewsState == 1;
    }


    /**
     * Only ever stores true; no method in this class writes false to "shortcut".
     */
    public static void setShortcutCreated(Context context) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putBoolean("shortcut", true).commit();
    }

    public static boolean isShortcutCreated(Context context) {
        // False until setShortcutCreated has run.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("shortcut", false);
    }

    /**
     * Returns null when no config has been saved.
     */
    public static String getExpandPackageConfig(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("expand_package_config", null);
    }

    public static void setExpandPackageConfig(Context context, String expandPackageConfig) {

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        // apply changes the in-memory preferences at once and writes to disk in the background,
        // unlike the commit calls used by many other setters.
        editor.putString("expand_package_config", expandPackageConfig).apply();
    }

    public static String getRecommendTabConfig(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("recommend_tab_config", null);
    }

    public static void setRecommendTabConfig(Context context,
                                             String recommendTabConfig) {

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString("recommend_tab_config", recommendTabConfig).apply();
    }

    public static String getBuyResourceChargeMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("buy_resource_charge_mode", null);
    }

    /**
     * Only the text "1", ignoring surrounding whitespace, turns charging on; " 1 " gives true,
     * while null, "0", "01" or "true" give false.
     */
    public static boolean isResourceChargeEnabled(Context context) {
        String mode = getBuyResourceChargeMode(context);
        return (mode != null && mode.trim().equals("1"));
    }

    public static void setBuyResourceChargeMode(Context context, String mode) {

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString("buy_resource_charge_mode", mode).apply();
    }

    public static String getCodemaoDisabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("codemao_disabled", null);
    }

    /**
     * Same rule as isResourceChargeEnabled: only a trimmed "1" gives true, and a missing value
     * gives false.
     */
    public static boolean isCodemaoDisabled(Context context) {
        String disabled = getCodemaoDisabled(context);
        return (disabled != null && disabled.trim().equals("1"));
    }

    public static void setCodemaoDisabled(Context context, String disabled) {

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("codemao_disabled", disabled).apply();
    }

    public static int getSuccessPayChannelId(Context context) {
        // Returns 0 when no id has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("success_pay_channel_id", 0);
    }

    public static void setSuccessPayChannelId(Context context, int id) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("success_pay_channel_id", id).apply();
    }

    public static int getGameUpdateVersion(Context context) {
        // -1 is returned when no update version has been recorded.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("game_update_version", -1);
    }

    public static void setGameUpdateVersion(Context context, int ver) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("game_update_version", ver).apply();
    }

    public static void setBoxGameNew(Context context, boolean isNew) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("box_game_new", isNew).commit();
    }

    public static boolean isBoxGameNew(Context context) {
        // False until setBoxGameNew(true) is stored.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("box_game_new", false);
    }

    public static void setDebugModeSwitch(Context context, boolean isNew) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("debugModeSwitch", isNew).commit();
    }

    public static boolean isDebugModeSwitch(Context context) {
        // Off by default.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("debugModeSwitch", false);
    }

    public static void setIsWyResourceToast(Context context, boolean isShow) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("IsWyResourceToast", isShow).commit();
    }

    public static boolean isWyResourceToast(Context context) {
        // Defaults to true, so the flag reads as on until false is stored.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("IsWyResourceToast", true);
    }

    /**
     * The whole string is stored as given; isDownloadMcUiShown later searches it for "<data
     * directory>:1".
     */
    public static void setShowDownloadMcUi(Context context, String dataDirectory) {

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString(showDownloadMcUiKey, dataDirectory).commit();
    }

    /**
     * True only when the stored string contains the current data directory followed by ":1"; with
     * directory D, "D:1" gives true, while "D:0" or no stored value gives false.
     */
    public static boolean isDownloadMcUiShown(Context context) {
        String v = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(showDownloadMcUiKey, null);
        String data = GameWorldManager.getDataDirectory(context) + ":1";
        return (v != null && (v.contains(data)));
    }

    /**
     * Each server has its own key; serverId 42 uses "last_attended_time_for_id_42". The result is
     * 0 when nothing was stored for that id.
     */
    public static long getLastAttendedTime(Context context, long serverId) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("last_attended_time_for_id_" + serverId, 0);
    }

    public static void setLastAttendedTime(Context context, long serverId, long time) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putLong("last_attended_time_for_id_" + serverId, time).apply();
    }

    /**
     * Works on the store returned by LauncherUtil.getPrefs, not the default preferences, and
     * writes an empty string rather than removing the key.
     */
    public static void clearEnabledScripts() {
        SharedPreferences prefs = LauncherUtil
                .getPrefs(Context.MODE_WORLD_READABLE);
        prefs.edit().putString("enabledScripts", "").apply();
    }

    public static void setKkcAppReportOpen(Context context, int version) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        // commit returns only after the value is written.
        editor.putInt("kkcAppReportOpen", version).commit();
    }

    public static int getKkcAppReportOpen(Context context) {
        // Returns 0 when nothing has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("kkcAppReportOpen", 0);
    }

    public static void setKkcAppInstalledCounts(Context context, int count) {

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putInt("kkcAppInstalledCounts", count).commit();
    }

    public static int getKkcAppInstalledCounts(Context context) {

        // Returns 0 when no count has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("kkcAppInstalledCounts", 0);
    }

    /**
     * 标记应用已经安装
     */
    public static void markAppInstalled(Context context, String key) {
        // A null context or key is ignored without writing anything.
        if (context == null || key == null)
            return;

        // The flag key is the caller's key plus "_installed"; "abc" becomes "abc_installed".
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(String.format("%s_installed", key), true).commit();
    }

    public static boolean isAppInstalled(Context context, String key) {
        if (context == null || key == null)
            return false;
        // Reads the same derived key that markAppInstalled writes; null inputs or an unmarked key
        // give false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(String.format("%s_installed", key), false);
    }


    /**
     * Each width is written by its own editor and apply call.
     */
    public static void saveCommunityWidths(Context context, int widthLarge, int widthSmall) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("community_width_large", widthLarge).apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("community_width_small", widthSmall).apply();
    }

    public static int getCommunityWidthLarge(Context context) {
        // -1 is returned when no large width has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("community_width_large", -1);
    }

    public static int getCommunityWidthSmall(Context context) {
        // -1 is returned when no small width has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("community_width_small", -1);
    }


    public static boolean isCalsaniaTipDisabled(Context context, int type) {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is, so the setter and
        // getter always build the same key. For type 3 the key is "calsania_tip_3_disabled".
        String prefName = String.format(Locale.ENGLISH, "calsania_tip_%d_disabled", type);
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(prefName, false);
    }

    public static void setCalsaniaTipDisabled(Context context, int type, boolean disable) {
        String prefName = String.format(Locale.ENGLISH, "calsania_tip_%d_disabled", type);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(prefName, disable).apply();
    }


    /**
     * 存储键值对数据
     */
    public static void putPrefInt(Context context, String key, int value) {

        // Generic int setter; commit blocks until the value is written.
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putInt(key, value).commit();
    }

    /**
     * 加载键值对数据
     */
    public static int getPrefInt(Context context, String key) {
        // 0 is returned both for a missing key and for a stored 0, so a caller cannot tell them
        // apart.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }


    public static void setPluginEnable(Context context, boolean isEnable) {

        // Stored with commit under "pluginEnable".
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putBoolean("pluginEnable", isEnable).commit();
    }

    /**
     * 插件新闻
     */
    public static void setPluginNewsPoint(Context context, boolean show) {
        // The cache is updated before the preference, and uses 1 and 0, not the 1 and 2 of
        // showNewsState.
        pluginNewsState = show ? 1 : 0;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("setPluginNews", show).commit();
    }

    /**
     * 设置资讯是否有新内容
     */
    public static void setZixunNewsPoint(Context context, boolean show) {
        // Same pattern as setPluginNewsPoint: cache field first, then a synchronous write of the
        // flag.
        zixunNewsState = show ? 1 : 0;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("setZixunNewsPoint", show).commit();
    }

    /**
     * 设置地图是否有新内容
     */
    public static void setMapNewsPoint(Context context, boolean show) {
        // Updates the map flag's cache and its preference together.
        mapNewsState = show ? 1 : 0;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("setMapNewsPoint", show).commit();
    }

    /**
     * 设置皮肤是否有新内容
     */
    public static void setSkinNewsPoint(Context context, boolean show) {
        // Updates the skin flag's cache and its preference together.
        skinNewsState = show ? 1 : 0;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("setSkinNewsPoint", show).commit();
    }

    /**
     * 设置附加内容是否有新内容
     */
    public static void setAddonNewsPoint(Context context, boolean show) {
        // Updates the add-on flag's cache and its preference together.
        addonNewsState = show ? 1 : 0;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("setAddonNewsPoint", show).commit();
    }


    /**
     * 设置纹理是否有新内容
     */
    public static void setTextureNewsPoint(Context context, boolean show) {
        // The key here is "setTextureNews", which has no "Point" suffix unlike most of the other
        // setters.
        textureNewsState = show ? 1 : 0;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("setTextureNews", show).commit();
    }


    public static void setFloatingWindowStatus(Context context, boolean boStatue) {
        // The key is spelled "setFloatingWindowStatue", and isFloatingWindowStatus reads the same
        // spelling.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("setFloatingWindowStatue", boStatue).commit();
    }

    public static boolean isFloatingWindowStatus(Context context) {
        // Defaults to true, so the status reads as on until false is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setFloatingWindowStatue", true);
    }

    public static void setUnlockOfficalSkin(Context context, boolean boStatue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("unlockOfficalSkin", boStatue).commit();
    }

    public static void setUnlockOfficalSkinEnable(Context context, boolean boStatue) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("unlockOfficalSkinEnable", boStatue).commit();
    }

    public static String getMapbackupPath(Context context) {
        // Returns null when no backup path has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("mapbackupPath", null);
    }

    public static void setMapbackupPath(Context context, String path) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mapbackupPath", path).commit();
    }

    /**
     * Writes the preference first and then the cache, so getWorldLocation returns the new value
     * right away.
     */
    public static void setWorldLocation(Context context, String loc) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("world_location", loc).commit();
        worldLocation = loc;
    }

    /**
     * The first call loads the value and caches it. A missing key yields "", which is not null, so
     * later calls also skip the preferences read.
     */
    public static String getWorldLocation(Context context) {
        if (worldLocation == null)
            worldLocation = PreferenceManager.getDefaultSharedPreferences(context).getString(
                    "world_location", "");
        return worldLocation;
    }

    public static void setNoRemapText(Context context, boolean r) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("no_remap_text", r).commit();
    }

    public static void setWin10UiSwitch(Context context, boolean r) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("setWin10UiSwitch", r).commit();
    }

    public static String getMcCurrentVersion(Context context) {
        // Returns null when no version has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "mc_current_version", null);
    }

    public static void setMcCurrentVersion(Context context, String version) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("mc_current_version", version).commit();
    }

    /**
     * Resets the cache to -1 so the next isNaikuaiOptionEnabled call parses the newly stored
     * string.
     */
    public static void setNaikuaiOption(Context context, String r) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(naikuaiOptionKey, r).commit();
        naikuaiOptionState = -1;
    }

    /**
     * Parses the stored string only while the state is -1, then answers from naikuaiOptionState.
     * Any exception during parsing caches the option as off.
     */
    public static boolean isNaikuaiOptionEnabled(Activity context) {
        try {
            if (naikuaiOptionState == -1) {
                String r = PreferenceManager.getDefaultSharedPreferences(context).getString(
                        naikuaiOptionKey, null);
                // No stored string means off.
                if (r == null)
                    naikuaiOptionState = 0;
                else {
                    // 取标识后紧跟的一位作为开关值
                    String marker = GameWorldManager.getDataDirectory(context) + ":";
                    int index = r.indexOf(marker);
                    if (index == -1) {
                        // No entry for the current data directory: treated as disabled.
                        naikuaiOptionState = 0;
                        return false;
                    }
                    index += marker.length();
                    // Takes exactly one character after the marker. With directory D, "D:1" gives
                    // on and "D:0" gives off. Any character other than 0, including a space that
                    // trims to "", counts as on. If the marker ends the string, substring throws
                    // and the catch below records off.
                    String sub = r.substring(index, index + 1).trim();
                    if (sub.endsWith("0"))
                        naikuaiOptionState = 0;
                    else
                        naikuaiOptionState = 1;
                }
            }
        } catch (Exception ex) {
            // Caching 0 keeps a failing parse from running again until setNaikuaiOption resets the
            // state.
            ex.printStackTrace();
            naikuaiOptionState = 0;
        }
        return naikuaiOptionState == 1;
    }

    /**
     * A null id is never forbidden; otherwise the result comes from the comma-separated list saved
     * by setForbiddenLoadPlugins.
     */
    public static boolean isPluginForbidden(Context context, Long pid) {
        if (pid == null)
            return false;

        String forbidden = PreferenceManager.getDefaultSharedPreferences(context).getString("ForbiddenLoadPlugins", null);
        if (forbidden != null && !forbidden.isEmpty()) {
            // Pads the list with commas on both ends so each id must match whole. "12,34" becomes
            // ",12,34,", so pid 3 searches for ",3," and does not match inside 34, while pid 34
            // matches.
            forbidden = (forbidden.startsWith(",") ? "" : ",") + forbidden;
            forbidden += forbidden.endsWith(",") ? "" : ",";

            if (forbidden.indexOf("," + pid.toString() + ",") >= 0)
                return true;
        }

        return false;
    }


    /**
     * Calls PackerNg.a once and caches the result; a null or empty result is replaced by
     * "official", so this never returns null or "".
     */
    public static String getPackerChannel(Context c) {

        if (packerChannel == null) {

            packerChannel = PackerNg.a(c);

            if (TextUtils.isEmpty(packerChannel))
                packerChannel = "official";
        }

        return packerChannel;
    }

    public static void putPrefLong(Context context, String key, long value) {

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        // Generic long setter, written with commit.
        editor.putLong(key, value).commit();
    }

    public static long getPrefLong(Context context, String key) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Returns 0 for a missing key.
        return preferences.getLong(key, 0);
    }

    public static void putPrefBoolean(Context context, String key, boolean value) {

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        // Generic boolean setter, written with commit.
        editor.putBoolean(key, value).commit();
    }

    public static boolean getPrefBoolean(Context context, String key) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Returns false for a missing key.
        return preferences.getBoolean(key, false);
    }

    public static void setGuideSignin1(Context context, boolean guideSignin1) {
        // A null context is ignored without writing anything.
        if (context == null) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("guide_signin1", guideSignin1).commit();
    }

    public static boolean isGuideSignin1(Context context) {
        // False until setGuideSignin1(true) is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "guide_signin1", false);
    }

    public static boolean isNoVer010Tip(Context ctx) {
        // Returns false when the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("no_ver_0.10_tip", false);
    }

    /**
     * Stores the raw string and resets gameboxOptionState to -1 so any later reader decodes it
     * again.
     */
    public static void setGameboxOption(Context context, String r) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(gameboxOptionKey, r).commit();
        gameboxOptionState = -1;
    }

    /**
     * Resets appsRecommendState so isAppsRecommendEnabled parses the new string on its next call.
     */
    public static void setAppsRecommendChannel(Context ctx, String s) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("AppsRecommendChannel", s)
                .commit();
        appsRecommendState = -1;
    }


    /**
     * Writes to a separate "mctools" preferences file, opened through the application context,
     * under toolsPrefKey, then resets toolsPrefState.
     */
    public static void setToolsPref(Context ctx, String s) {
        SharedPreferences preferences = ctx.getApplicationContext()
                .getSharedPreferences("mctools", Context.MODE_PRIVATE);
        preferences.edit().putString(toolsPrefKey, s).commit();
        toolsPrefState = -1;
    }

    public static void setAppsRecommend(Context ctx, String appsrecomment) {
        // Uses the application context's default preferences, the same file that the other methods
        // reach through their context.
        PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).edit()
                .putString("AppsRecommend", appsrecomment).commit();
    }

    /**
     * Resets appsRecommendNewState to -1 after storing the string.
     */
    public static void setAppsRecommendChannelNew(Context ctx, String s) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("AppsRecommendChannelNew", s)
                .commit();
        appsRecommendNewState = -1;
    }

    public static String getZixunLastUpdateTime(Context ctx) {
        // Returns "" when the time has never been set.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("ZixunLastUpdateTime",
                "");
    }

    public static void setZixunLastUpdateTime(Context ctx, String s) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("ZixunLastUpdateTime", s)
                .commit();
    }


    /**
     * Writes the key that isDefaultWyGame reads; this method leaves defaultWyGameState unchanged.
     */
    public static void setDefaultWyGame(Context ctx, String s) {
        PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).edit()
                .putString("DefaultWyGame", s).commit();
    }


    /**
     * 设置资源是否显示新图标
     *
     * @param use True显示 False不显示
     */
    public static void setResourceDisplayNewIcon(Context ctx, boolean use) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("resource_display_new_icon", use).commit();
    }

    /**
     * 获取资源是否显示新图标
     */
    public static boolean isResourceDisplayNewIcon(Context ctx) {
        // Defaults to true, so the new icon shows until false is stored.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("resource_display_new_icon", true);
    }

    /**
     * On by default: only a stored string containing "<data directory>:0" turns it off. With
     * directory D, "D:0" gives false, while "D:1", "" or no value gives true. The result is cached
     * in appsRecommendState, and an exception caches off.
     */
    public static boolean isAppsRecommendEnabled(Activity ctx) {
        try {
            if (appsRecommendState == -1) {
                String r = PreferenceManager.getDefaultSharedPreferences(ctx).getString(
                        "AppsRecommendChannel", null);
                if (r == null) {
                    // 需要防止null的情况.
                    appsRecommendState = 1;
                    return true;
                }
                int index = r.indexOf(GameWorldManager.getDataDirectory(ctx) + ":0");
                if (index <= -1) {
                    appsRecommendState = 1;
                    return true;
                }
                appsRecommendState = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            appsRecommendState = 0;
        }
        return appsRecommendState == 1;
    }

    public static boolean isDefaultWyGame(Context ctx) {
        // The first read decides the cached value. A missing key reads as "1" and means on; a
        // blank value or exactly "0" means off; any other text, such as "2", means on.
        if (defaultWyGameState == -1) {
            String r = PreferenceManager.getDefaultSharedPreferences(ctx).getString("DefaultWyGame",
                    "1");
            if (StringUtil.isBlank(r) || r.equals("0")) {
                defaultWyGameState = 0;
            } else {
                defaultWyGameState = 1;
            }
        }
        return defaultWyGameState == 1;
    }

    public static void setForbidSelbezoAutoDown(Context context, String data) {
        // Stored with commit, as given.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("forbid_selbezo_auto_down", data)
                .commit();
    }

    /**
     * The comma-separated id list that isPluginForbidden parses, stored as given with apply.
     */
    public static void setForbiddenLoadPlugins(Context ctx, String data) {
        PreferenceManager.getDefaultSharedPreferences(ctx)
                .edit()
                .putString("ForbiddenLoadPlugins", data)
                .apply();
    }

    public static void setStarTabInfo(Context context, String url) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("star_tab_info", url).apply();
    }

    public static String getStarTabInfo(Context context) {
        // Returns "" when nothing has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("star_tab_info", "");
    }

    public static void setMiniboxTipDisabled(Context context, boolean isDisabled) {
        // Stored with apply.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("minibox_tip_disabled", isDisabled).apply();
    }

    public static void setTopicViewPositive(Context context, boolean isZheng) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("topic_view_positive", isZheng).apply();
    }

    public static boolean isTopicViewPositive(Context context) {
        // Defaults to true until false is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("topic_view_positive", true);
    }

    public static void setJsEnableFilter(Context context, boolean isEnable) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("JsEnableFilter", isEnable).apply();
    }

    public static boolean isJsEnableFilter(Context context) {
        // Off by default.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("JsEnableFilter", false);
    }

    public static void setZzSafeMode(Context context, boolean isSafeMode) {
        // Written with commit, so the value is on disk when the call returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("zz_safe_mode", isSafeMode).commit();
    }

    public static boolean isZzSafeMode(Context context) {
        // Off by default.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("zz_safe_mode", false);
    }

    /**
     * 设置游戏盒子排列顺序是否改变过
     */
    public static void setSelbezoGamePositionChanged(Context context, boolean changed) {
        // Written with commit.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("selbezo_game_position_changed", changed).commit();
    }

    public static boolean isSelbezoGamePositionChanged(Context context) {
        // False until a change has been recorded.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("selbezo_game_position_changed", false);
    }

    public static void setFloatMaxConnection(Context context, int max) {
        // Stored with apply.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("FloatMaxConnection", max).apply();
    }

    public static int getFloatMaxConnection(Context context) {
        // Returns 5 when no maximum has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("FloatMaxConnection", 5);
    }

    public static void setMcOnlineServerListGuid(Context context, boolean isShouwo) {
        // Stored with apply.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("McOnlineServerListGuid", isShouwo).apply();
    }

    public static boolean isMcOnlineServerListGuid(Context context) {
        // Defaults to true until false is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("McOnlineServerListGuid", true);
    }

    public static void setMcOnlineServerFriendGuid(Context context, boolean isShouwo) {
        // Stored with apply.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("McOnlineServerFriendGuid", isShouwo).apply();
    }

    public static boolean isMcOnlineServerFriendGuid(Context context) {
        // Defaults to true until false is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("McOnlineServerFriendGuid", true);
    }

    public static void setVipResourceConfig(Context context, String config) {
        // Stored with apply.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("vip_resource_config", config).apply();
    }

    public static String getVipResourceConfig(Context context) {
        // Returns null when no config has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("vip_resource_config", null);
    }

    // the tool grid of the main screen

    /** The tool grid's guide shows once: true until it has been shown. */
    public static boolean shouldShowToolGuide(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_tool_guide", true);
    }

    public static void setShouldShowToolGuide(Context context, boolean show) {
        // Writes the flag that shouldShowToolGuide reads, using apply.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_tool_guide", show).apply();
    }

    /** Whether the grid shows its optional fourth tile (the review of contributions); shown by default. */
    public static boolean shouldShowInsertedTool(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_inserted_tool", true);
    }

    /** The add-on tile's "new" flag; false until something marks it. */
    public static boolean hasNewAddonFlag(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("new_addon_flag", false);
    }

    public static void setNewAddonFlag(Context context, boolean isNew) {
        // Writes the flag that hasNewAddonFlag reads, using apply.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("new_addon_flag", isNew).apply();
    }

    /** Whether the headlines keep their comic ("mh") and live ("zb") tabs; kept by default. */
    public static boolean isExtraTabsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("extra_tabs_enabled", true);
    }
}
