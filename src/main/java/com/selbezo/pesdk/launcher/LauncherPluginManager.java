/*
 * Keeps plugin bookkeeping in the "mc_launcher" shared preferences: a failure counter and the app
 * version name recorded at the last cleanup. checkOptimizedDir uses both to decide when to delete
 * optimized plugin dex files before a load, then resets the counter and stores the current version
 * name. It also loads a separate extra plugin.
 */
package com.selbezo.pesdk.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selbezo.apkplugin.loader.PluginLoader;
import com.selbezo.pesdk.util.McInstallInfoUtil;

import java.io.File;
import java.util.regex.Pattern;

public class LauncherPluginManager {

  /**
   * Matches names that start with "lp" and end in ".dex" with no whitespace between; "lpcore.dex"
   * matches and "core.dex" does not.
   */
  private static final Pattern dexFilePattern = Pattern.compile("lp(\\S*)[.]dex");

  public static final int PLUGIN_FAIL_COUNT_NEED_CLEAR = 5;

  /**
   * Reads, increments and writes back the counter. apply() writes to disk asynchronously.
   */
  public static void addPluginFailCount(Context context) {
    SharedPreferences pref = context.getSharedPreferences("mc_launcher", Context.MODE_PRIVATE);
    int failCount = pref.getInt("plugin_fail_count", 0);
    failCount++;
    pref.edit().putInt("plugin_fail_count", failCount).apply();
  }

  public static void checkOptimizedDir(Context context, File optimizedDir) {
    Log.d("Mc/Launcher", "Do check optimized dir! ");
    int failCount = getPluginFailCount(context);
    String failPluginVersionName = getPluginFailVersionName(context);
    String currentVersionName = McInstallInfoUtil.getVersionName(context, context.getPackageName());
    // Cleans up when the count reaches 5, when no version name is stored, or when the stored name
    // differs from the app's current one. On first run the stored default is "", so cleanup always
    // happens.
    if ((failCount >= PLUGIN_FAIL_COUNT_NEED_CLEAR) || (failPluginVersionName == null) || (failPluginVersionName.trim().length() == 0) || (!failPluginVersionName.equals(currentVersionName))) {
      String msg = "need to do some fix work before load plugin. failCount=" + failCount + ", pluginVerName=" + failPluginVersionName;
      Log.d("Mc/Launcher", msg);

      try {
        // Only matching regular files are deleted; anything else in the folder is left alone.
        for (File pluginFile : optimizedDir.listFiles()) {
          if ((pluginFile.isFile()) && (dexFilePattern.matcher(pluginFile.getName()).matches())) {
            pluginFile.delete();
          }
        }

      } catch (Exception e) {
        Log.d("Mc/Launcher", "Fail to clear dex files in optimized dir! " + e.getMessage());
        e.printStackTrace();
      }
      resetPluginFailCount(context);
      savePluginVersionName(context, currentVersionName);
    }
  }

  public static int getPluginFailCount(Context context) {
    SharedPreferences pref = context.getSharedPreferences("mc_launcher", Context.MODE_PRIVATE);
    return pref.getInt("plugin_fail_count", 0);
  }

  public static String getPluginFailVersionName(Context context) {
    SharedPreferences pref = context.getSharedPreferences("mc_launcher", Context.MODE_PRIVATE);
    return pref.getString("plugin_version_name", "");
  }

  /**
   * Only Exception subclasses are caught and logged, so only Errors reach the caller despite the
   * Throwable in the signature.
   */
  public static void loadExtraPlugin(Context context) throws Throwable
  {
    try
    {
      Log.d("Mc/Launcher", "To load extra plugin (sk.dat)!");
      PluginLoader.loadPlugin(context, "sk.dat", false, "com.selbezo.apkplugin.impl.SkinPreviewImpl");
    } catch (Exception e) {
      e.printStackTrace();
      Log.d("Mc/Launcher", "Fail To load extra plugin (sk.dat)! " + e.getMessage());
    }
  }

  public static void resetPluginFailCount(Context context) {
    SharedPreferences pref = context.getSharedPreferences("mc_launcher", Context.MODE_PRIVATE);
    pref.edit().putInt("plugin_fail_count", 0).apply();
  }

  public static void savePluginVersionName(Context context, String pluginVersionName) {
    SharedPreferences pref = context.getSharedPreferences("mc_launcher", Context.MODE_PRIVATE);
    pref.edit().putString("plugin_version_name", pluginVersionName).apply();
  }
}
