/*
 * Builds storage paths. The external-storage roots are null when storage is not mounted, and the
 * app-specific paths use the context stored by setContext, which must be called first.
 */
package com.selbezo.pesdk.archive.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class SDHelperUtil {

	static Context mContext;

	public static void setContext(Context context) {
		// Keeping the application context avoids holding an activity in this static field.
		mContext = context.getApplicationContext();
	}

	public static String getSDPath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		return sdCardExist ? Environment.getExternalStorageDirectory().toString()
				: null;
	}

	public static String getScriptStorePath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		// Example: an external root "/storage/emulated/0" gives
		// "/storage/emulated/0/mctools/.cache/".
		return sdCardExist ? (Environment.getExternalStorageDirectory() + File.separator
				+ "mctools" + "/.cache/").toString() : null;
	}

	public static String getMapStorePath() {
		return mContext.getExternalFilesDir(null).getAbsolutePath() + "/minecraftWorlds/";
	}

	public static File getOptionPath() {
		return new File(mContext.getFilesDir(),
				"games/com.netease/minecraftpe/options.txt");
	}
}
