/*
 * Tracks plugin load health in the private "mc_launcher" preferences, using a failure counter and
 * the app version name recorded at the last cleanup. Before a load, checkOptimizedDir compares
 * these with the current state. It deletes optimized plugin dex files when the counter has reached
 * the limit or the version differs, then resets the counter and records the current version.
 * loadExtraPlugin separately loads "sk.dat" through ApkPluginLoader and only logs failures.
 */
package com.selbezo.pesdk.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selbezo.apkplugin.loader.ApkPluginLoader;
import com.selbezo.pesdk.util.McInstallInfoUtil;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LauncherPluginManager {

	private static final String PREF_NAME = "mc_launcher";
	private static final String PREF_KEY_PLUGIN_FAIL_COUNT = "plugin_fail_count";
	private static final String PREF_KEY_PLUGIN_VERSION_NAME = "plugin_version_name";
	/**
	 * Matches whole names that start with "lp" and end in ".dex", such as "lp1.apk.dex"; only such
	 * files are deleted during cleanup.
	 */
	private static final Pattern PLUGIN_NAME_PATTERN = Pattern.compile("lp(\\S*)[.]dex");
	/**
	 * With 5, cleanup is forced on the first check after the fifth recorded failure.
	 */
	public static final int PLUGIN_FAIL_COUNT_NEED_CLEAR = 5;
	
	public static void addPluginFailCount(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		int count = sp.getInt(PREF_KEY_PLUGIN_FAIL_COUNT, 0);
		sp.edit().putInt(PREF_KEY_PLUGIN_FAIL_COUNT, (count + 1)).apply();
	}
	
	public static int getPluginFailCount(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return sp.getInt(PREF_KEY_PLUGIN_FAIL_COUNT, 0);
	}
	
	public static void resetPluginFailCount(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		sp.edit().putInt(PREF_KEY_PLUGIN_FAIL_COUNT, 0).apply();
	}
	
	public static void savePluginVersionName(Context ctx, String pluginVersionCode) {
		SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		sp.edit().putString(PREF_KEY_PLUGIN_VERSION_NAME, pluginVersionCode).apply();
	}
	
	public static String getPluginFailVersionName(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Returns "" when nothing was saved, which checkOptimizedDir treats as needing cleanup.
		return sp.getString(PREF_KEY_PLUGIN_VERSION_NAME, "");
	}
	
	/**
	 * Fail count refer to the fail count on load mclauncher plugin. When it reaches
	 * PLUGIN_FAIL_COUNT_NEED_CLEAR, or the saved version name is empty or differs from the
	 * package version name, the plugin dex files in the optimized dir are deleted.
	 * @param context
	 * @param optimizedDir
	 */
	public static void checkOptimizedDir(Context context, File optimizedDir) {
		Log.d("Mc/Launcher", "Do check optimized dir! ");
		boolean doFix = false;
		int failCount = getPluginFailCount(context);
		String pluginVersionName = getPluginFailVersionName(context);
		String pkgVersionName = McInstallInfoUtil.getVersionName(context, context.getPackageName());
		// Example: failCount 2 and a saved name equal to the package version name give no cleanup;
		// failCount 5, or any name mismatch, gives cleanup.
		if (failCount >= PLUGIN_FAIL_COUNT_NEED_CLEAR || pluginVersionName == null || pluginVersionName.trim().length() == 0 || !pluginVersionName.equals(pkgVersionName)) {
			doFix = true;
		}
		
		if (doFix) {
			Log.d("Mc/Launcher", "need to do some fix work before load plugin. failCount=" + failCount + ", pluginVerName=" + pluginVersionName);
			try {
				// listFiles returns null when the directory can't be listed; the resulting
				// exception is caught with the others.
				File[] files = optimizedDir.listFiles();
				for (File f : files) {
					if (!f.isFile()) {
						continue;
					}
					Matcher m = PLUGIN_NAME_PATTERN.matcher(f.getName());
					if (!m.matches()) {
						continue;
					}
					f.delete();
				}
			} catch (Exception e) {
				Log.d("Mc/Launcher", "Fail to clear dex files in optimized dir! " + e.getMessage());
				e.printStackTrace();
			} 
			
			// Runs even if deletion failed, so the counter restarts at 0 and the current version
			// is stored either way.
			resetPluginFailCount(context);
			savePluginVersionName(context, pkgVersionName);
		}
	}
	
	public static void loadExtraPlugin(Context context) {
		try {
			Log.d("Mc/Launcher", "To load extra plugin (sk.dat)!");
			ApkPluginLoader.load(context, "sk.dat", false, "com.selbezo.apkplugin.impl.SkinPreviewImpl");
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Mc/Launcher", "Fail To load extra plugin (sk.dat)! " + e.getMessage());
		}
	}
}
