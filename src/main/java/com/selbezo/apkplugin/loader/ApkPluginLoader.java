/*
 * Loads a plugin APK shipped in the app's assets into the app's own class loader, so that its
 * classes can then be loaded by name. load first asks whether a marker class already resolves; if
 * it does not, installSecondaryDexes copies the asset into files/plugin, optionally decrypting it
 * first through descryptAndSaveFile. It then hands the copy to DexInstaller along with an
 * optimized-dex folder under the app's data directory. The class loader is kept in a static field
 * and captured on the first load call. getSkinPreview depends on a prior load both to set that
 * loader and to make the implementation class resolvable.
 */
package com.selbezo.apkplugin.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.selbezo.apkplugin.api.SkinPreview;
import com.selbezo.dex.loader.DexInstaller;
import com.selbezo.pesdk.launcher.LauncherConstants;
import com.selbezo.pesdk.launcher.exception.LauncherMgrInitException;
import com.selbezo.pesdk.util.LauncherMiscUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class ApkPluginLoader {
	public static final String LOG_TAG = "Mc/Launcher";

	/**
	 * Null until load runs. Every later lookup in this class goes through this one loader.
	 */
	private static ClassLoader classLoader = null;

	/**
	 * A null stream makes this return without creating any file. The output file is opened before
	 * reading starts, so a failed run leaves it empty or partly written.
	 */
	public static void descryptAndSaveFile(InputStream inputStream, File savedFile) throws LauncherMgrInitException {
		if (inputStream != null) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(savedFile);
				// The whole stream is read into the buffer before decryption.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				int n;
				// Reads in 8192-byte chunks until read returns -1. The whole plugin is held in
				// memory, because decryptModule receives one array and its length.
				while ((n = inputStream.read(chunk)) != -1)
					bos.write(chunk, 0, n);
				byte[] buffer = bos.toByteArray();
				int readLen = buffer.length;
				if (readLen == -1) {
					throw new LauncherMgrInitException("Fail to read plugin file!");
				} else {
					byte[] descryptedData = LauncherMiscUtil.decryptModule(buffer, readLen);
					// An empty decrypted result counts as a failure.
					if (descryptedData.length != 0) {
						fos.write(descryptedData);
					} else {
						throw new LauncherMgrInitException("Fail to descrypt plugin file!");
					}
				}
			} catch (Throwable e) {
				// Any failure, including the exceptions thrown just above, is caught here and
				// replaced with the generic unpack message, so the specific cause shows only in
				// the stack trace.
				e.printStackTrace();
				throw new LauncherMgrInitException("Fail to unpack plugin file!");
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Extraction and install errors are logged and rethrown, so no stale file is installed and
	 * load does not report success.
	 */
	private static void installSecondaryDexes(Context context, String fileName, boolean isNeedDescryption) throws Exception {
		File sourceFolder = context.getFilesDir();
		File pluginFolder = new File(sourceFolder, "plugin");
		if (!pluginFolder.exists()) {
			pluginFolder.mkdirs();
		}
		// The name change replaces every "dat" in the name, not only the extension. For example,
		// "skin.dat" becomes "skin.apk", and "data.dat" becomes "apka.apk".
		File savedFile = new File(pluginFolder, fileName.replace("dat", "apk"));
		try {
			ApplicationInfo applicationInfo = LauncherMiscUtil.getApplicationInfo(context);
			File optimizedDirectory = new File(applicationInfo.dataDir, LauncherConstants.DEX_CACHE_FOLDER_NAME);
			if (!optimizedDirectory.exists()) {
				optimizedDirectory.mkdirs();
			}
			InputStream inputStream = null;
			try {
				inputStream = context.getResources().getAssets().open(fileName);
				// Decryption is chosen by the caller's flag; otherwise the asset bytes are saved
				// unchanged.
				if (isNeedDescryption) {
					Log.d(LOG_TAG, "Doing descryptAndSaveFile");
					descryptAndSaveFile(inputStream, savedFile);
				} else {
					Log.d(LOG_TAG, "saving plugin File");
					LauncherMiscUtil.saveFile(inputStream, savedFile);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Fail to descrypt and unpack plugin file! " + e.getMessage());
				e.printStackTrace();
				throw e;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// A single-file list holding only the copy just written.
			ArrayList<File> files = new ArrayList<File>();
			files.add(savedFile);
			try {
				DexInstaller.install(classLoader, optimizedDirectory, files);
				Log.i(LOG_TAG, "install " + fileName + " sucess.");
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "installDex error: ", e);
				e.printStackTrace();
				throw e;
			} catch (IllegalAccessException e) {
				Log.e(LOG_TAG, "installDex error: ", e);
				e.printStackTrace();
				throw e;
			} catch (NoSuchFieldException e) {
				Log.e(LOG_TAG, "installDex error: ", e);
				e.printStackTrace();
				throw e;
			} catch (InvocationTargetException e) {
				Log.e(LOG_TAG, "installDex error: ", e);
				e.printStackTrace();
				throw e;
			} catch (NoSuchMethodException e) {
				Log.e(LOG_TAG, "installDex error: ", e);
				e.printStackTrace();
				throw e;
			} catch (IOException e) {
				Log.e(LOG_TAG, "installDex error: ", e);
				e.printStackTrace();
				throw e;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "installDex error: ", e);
			e.printStackTrace();
		}
	}

	private static boolean checkIsLoaded(String checkClass) {
		boolean result = false;
		try {
			// Any exception, such as a ClassNotFoundException, yields false, and load then treats
			// the plugin as not yet installed.
			Class<?> clazz = classLoader.loadClass(checkClass);
			if (clazz != null) {
				result = true;
			}
		} catch (Exception e) {//just ignore
		}
		return result;
	}

	public static void load(Context context, String fileName, boolean isNeedDescryption, String checkClass) throws Exception {
		// Only the first context's class loader is kept; contexts passed on later calls do not
		// replace it.
		if (classLoader == null) {
			classLoader = context.getClassLoader();
		}
		boolean isLoaded = checkIsLoaded(checkClass);
		if (!isLoaded) {
			Log.i(LOG_TAG, "loading " + fileName + ".");
			installSecondaryDexes(context, fileName, isNeedDescryption);
			Log.i(LOG_TAG, "load " + fileName + " sucess.");
		} else {
			Log.i(LOG_TAG, fileName + " is loaded.");
		}
	}

	@SuppressLint("NewApi")
	public static SkinPreview getSkinPreview() throws LauncherMgrInitException {
		try {
			// If load has not run, classLoader is null. The resulting exception, like a missing
			// class or the lack of a public no-argument constructor, surfaces as
			// LauncherMgrInitException.
			Class<?> skinPreviewClass = classLoader.loadClass("com.selbezo.apkplugin.impl.SkinPreviewImpl");
			return (SkinPreview) skinPreviewClass.newInstance();
		} catch (Exception e) {
			throw new LauncherMgrInitException("Fail to load SkinPreviewImpl!");
		}
	}
}
