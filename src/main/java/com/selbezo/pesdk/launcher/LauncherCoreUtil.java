/*
 * Two small checks: a default-preferences flag "no_remap_text" that reads true when unset, and
 * whether Build.MANUFACTURER matches a fixed name ignoring case, where a null manufacturer gives
 * false.
 */
package com.selbezo.pesdk.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class LauncherCoreUtil {

	public static boolean getNoReMaptext(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean(
				"no_remap_text", true);
	}
	
	
	public static boolean isMeizuMobile() {
	    boolean isMx = false;

	    String Manufactorer =android.os.Build.MANUFACTURER;

	    if (Manufactorer != null && Manufactorer.equalsIgnoreCase("Meizu")) {
			isMx = true;
		}

	    return isMx;
	}
}
