package com.selbezo.core.channel;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.selbezo.pesdk.mcfloat.util.LauncherUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game resources' settings and facts kept by the app: the launcher's preference sets, the
 * player's skin, the version names of installed packages.
 */
public class ResourceCache {

    /** The maps being downloaded: resource id to percent done (ResourceDownloadBrocast keeps them). */
    public static final Map<Long, Integer> mapTasks = new ConcurrentHashMap<Long, Integer>();
    /**
     * The skins, scripts and add-ons being downloaded: resource id to percent done. The broadcast
     * receiver writes it as resourceTasks, the download task clears it as addonTasks, the screens
     * read it as downloadProgress: one map.
     */
    public static final Map<Long, Integer> downloadProgress = new ConcurrentHashMap<Long, Integer>();
    public static final Map<Long, Integer> resourceTasks = downloadProgress;
    public static final Map<Long, Integer> addonTasks = downloadProgress;

    /** Between the game versions of one entry of a resource's version list, e.g. "0.14/0.15". */
    public static final String VERSION_SEPARATOR = "/";

    /**
     * The game versions a resource works with: its versions' names joined by VERSION_SEPARATOR,
     * "" when it names none (it fits every version).
     */
    public static String formatVersions(java.util.List<com.selbezo.model.entity.McServerVersion> versions, Integer baseType) {
        StringBuilder sb = new StringBuilder();
        if (versions != null) {
            for (com.selbezo.model.entity.McServerVersion v : versions) {
                if (v != null && v.getAttributeName() != null && v.getAttributeName().length() > 0) {
                    if (sb.length() > 0) {
                        sb.append(VERSION_SEPARATOR);
                    }
                    sb.append(v.getAttributeName());
                }
            }
        }
        return sb.toString();
    }

    /** The file a file URI names (an import handed in from outside the app); null for any other URI. */
    public static java.io.File getFileFromUri(android.net.Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return null;
        }
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new java.io.File(uri.getPath());
        }
        return null;
    }

    /** Shows the game versions a resource works with on the view ("通用", every version, when it names none). */
    public static void showVersions(java.util.List<com.selbezo.model.entity.McServerVersion> versions, Integer baseType, android.widget.TextView view) {
        if (view == null) {
            return;
        }
        String text = formatVersions(versions, baseType);
        view.setText(text.length() > 0 ? text : "通用");
    }

    /** Shows a texture's resolutions on the view (e.g. "16x/32x"); hides it when the texture names none. */
    public static void showDefinitions(java.util.List<com.selbezo.model.entity.Definitions> definitions, android.widget.TextView view) {
        if (view == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (definitions != null) {
            for (com.selbezo.model.entity.Definitions d : definitions) {
                if (d != null && d.attributeIcon != null && d.attributeIcon.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append(VERSION_SEPARATOR);
                    }
                    sb.append(d.attributeIcon);
                }
            }
        }
        view.setText(sb.toString());
        view.setVisibility(sb.length() > 0 ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    /** The folder of the game's worlds on the device (GameWorldManager.getWorldsPath under external storage). */
    public static String getMapDir() {
        return new java.io.File(android.os.Environment.getExternalStorageDirectory(), GameWorldManager.getWorldsPath()).getAbsolutePath();
    }

    /** The folder of the worlds' backups: one folder per world, its backup zips and pictures. */
    public static String getMapBackupDir() {
        return new java.io.File(android.os.Environment.getExternalStorageDirectory(), "mctools/mapbackup").getAbsolutePath();
    }

    /** Sets the skin the player wears and its model ("alex", "steve"; null keeps none). */
    public static void setSkin(String skinPath, String sex, Activity activity) {
        requestResource(skinPath, activity);
        setSkinSex(sex);
    }

    /** The model of the player's skin, kept with the skin in the game-side choices. */
    public static void setSkinSex(String sex) {
        SharedPreferences prefs = getPreferences(1);
        if (prefs != null) {
            prefs.edit().putString("player_skin_sex", sex == null ? "" : sex).apply();
        }
    }

    /** The launcher's preferences: set 1 holds the game-side choices (player_skin), 0 the app's. */
    public static SharedPreferences getPreferences(int type) {
        return LauncherUtil.getPrefs(type);
    }

    /** Sets the skin the player wears in the game; a null or empty path means the default skin. */
    public static void requestResource(String skinPath, Activity activity) {
        SharedPreferences prefs = getPreferences(1);
        if (prefs != null) {
            prefs.edit().putString("player_skin", skinPath == null ? "" : skinPath).apply();
        }
    }

    /** The version name of an installed package ("" when it is not installed). */
    public static String getVersionName(Context context, String packageName) {
        try {
            String name = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // ---- used by the game part (the float window, the launcher extension, the version download) ----

    /** A byte count shown short, e.g. "512B", "3.0KB", "1.5MB". */
    public static String formatSize(int bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(java.util.Locale.US, "%.1fKB", bytes / 1024f);
        }
        return String.format(java.util.Locale.US, "%.1fMB", bytes / (1024f * 1024f));
    }

    /** The scripts the player turned on in the app ("js_opened", names separated by ","). */
    public static java.util.List<String> getEnabledScripts(Activity activity) {
        java.util.List<String> list = new java.util.ArrayList<String>();
        String opened = getPreferences(0).getString("js_opened", "");
        for (String name : opened.split(",")) {
            if (name.trim().length() > 0) {
                list.add(name.trim());
            }
        }
        return list;
    }

    /** The folder of the float window's screenshots (the places' pictures). */
    public static java.io.File getScreenshotDir() {
        java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "mctools/screenshot");
        dir.mkdirs();
        return dir;
    }

    /** Hands the turned-on scripts found in <storage>/mctools/scripts to the game. */
    public static void loadExternalScripts() {
        com.selbezo.pesdk.launcher.LauncherManager manager = com.selbezo.pesdk.launcher.LauncherManager.getInstance();
        if (manager == null || manager.getLauncherRuntime() == null) {
            return;
        }
        java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "mctools/scripts");
        for (String name : getEnabledScripts(null)) {
            java.io.File file = new java.io.File(dir, name);
            if (file.isFile()) {
                try {
                    manager.getLauncherRuntime().loadScript(file);
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** The launcher supports no mod packages (LauncherFuncSpec.supportModpkg), so there are none to load. */
    public static void loadExternalModPkgs() {
    }

    /** The launcher supports no dw packages (LauncherFuncSpec.supportDwpkg), so there are none to load. */
    public static void loadExternalDwPkgs() {
    }

    /**
     * The apps installed on the device among the packages named in the list (";pkg;pkg;...;"),
     * with their names and icons, in the list's order.
     */
    public static java.util.List<com.selbezo.model.entity.AppInfo> findInstalledApps(Activity activity, String packageList) {
        java.util.List<com.selbezo.model.entity.AppInfo> apps = new java.util.ArrayList<com.selbezo.model.entity.AppInfo>();
        PackageManager pm = activity.getPackageManager();
        for (String packageName : packageList.split(";")) {
            if (packageName.length() == 0) {
                continue;
            }
            try {
                android.content.pm.ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                apps.add(new com.selbezo.model.entity.AppInfo(String.valueOf(pm.getApplicationLabel(info)), packageName, pm.getApplicationIcon(info)));
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return apps;
    }

    /**
     * Opens the page of an app in the chosen app market: the app whose package is appPackage, or
     * this app when none is named (appName is the name the market shows it under).
     */
    public static void openInMarket(Activity activity, String marketPackage, String appPackage, String appName) {
        String target = appPackage == null || appPackage.length() == 0 ? activity.getPackageName() : appPackage;
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("market://details?id=" + target));
        intent.setPackage(marketPackage);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
