/*
 * Unpacks a plugin file from the app's assets into internal storage, decrypting it first when
 * asked, and then adds it to the app's class loader through DexInstaller, with a dex output folder
 * under the app's data directory. loadPlugin is the entry point. It stores the context's class
 * loader in the static pluginClassLoader, uses it to test whether the plugin's main class already
 * resolves, and calls installPlugin only when it does not. installPlugin reads that shared field,
 * so it depends on loadPlugin having set it first.
 */
package com.selbezo.apkplugin.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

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

/**
 * 描述：动态加载插件dex文件
 */
public class PluginLoader {
    /**
     * 插件类加载器
     */
    private static ClassLoader pluginClassLoader;

    /**
     * 从assets解压插件并安装到类加载器
     * @param context
     * @param pluginName assets中的插件文件名
     * @param isEncrypted 插件文件是否加密
     */
    private static void installPlugin(Context context, String pluginName, boolean isEncrypted) throws Throwable {
        InputStream pluginInputStream = null;
        // The unpacked plugin goes in a "plugin" folder under the app's private files directory.
        // The mkdirs result is not checked, so a failure shows up later, when the file is opened.
        File pluginPath = new File(context.getFilesDir(), "plugin");
        if (!pluginPath.exists()) {
            pluginPath.mkdirs();
        }
        // Every occurrence of "dat" in the name is replaced, not only the extension; for example
        // "core.dat" is saved as "core.apk".
        File pluginFile = new File(pluginPath, pluginName.replace("dat", "apk"));
        try {
            // A PackageManager.NameNotFoundException thrown in this block is only logged by the
            // outer catch, so installPlugin then returns normally without installing anything.
            ApplicationInfo info = LauncherMiscUtil.getApplicationInfo(context);
            File optimizedDir = new File(info.dataDir, LauncherConstants.DEX_CACHE_FOLDER_NAME);
            if (!optimizedDir.exists()) {
                optimizedDir.mkdirs();
            }
            try {
                // The asset is opened under its original name; only the file on disk uses the
                // renamed form.
                pluginInputStream = context.getResources().getAssets().open(pluginName);
                if (isEncrypted) {
                    Log.d("Mc/Launcher", "Doing descryptAndSaveFile");
                    decryptAndSave(pluginInputStream, pluginFile);
                } else {
                    Log.d("Mc/Launcher", "saving plugin File");
                    
                    LauncherMiscUtil.saveFile(pluginInputStream, pluginFile);
                }
            } catch (Exception e) {
                // A failed save is logged and rethrown, so installation does not run.
                Log.e("Mc/Launcher", "Fail to descrypt and unpack plugin file! " + e.getMessage());
                e.printStackTrace();
                throw e;
            } finally {
                // The input stream is closed here on both paths, because neither decryptAndSave
                // nor the save helper's shown use closes it.
                if (pluginInputStream != null)
                    try {
                        pluginInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
            // The installer takes a list of files, here holding only the one unpacked plugin.
            ArrayList<File> patchFiles = new ArrayList<File>();
            patchFiles.add(pluginFile);

            try {
                // The plugin is installed into the loader captured by loadPlugin, so loadPlugin
                // must run first. Every failure below is logged and rethrown.
                com.selbezo.dex.loader.DexInstaller.install(pluginClassLoader, optimizedDir, patchFiles);
                Log.i("Mc/Launcher", "install " + pluginName + " sucess.");
            } catch (IllegalArgumentException e) {
                Log.e("Mc/Launcher", "installDex error: ", e);
                e.printStackTrace();
                throw e;
            } catch (IllegalAccessException e) {
                Log.e("Mc/Launcher", "installDex error: ", e);
                e.printStackTrace();
                throw e;
            } catch (NoSuchFieldException e) {
                Log.e("Mc/Launcher", "installDex error: ", e);
                e.printStackTrace();
                throw e;
            } catch (InvocationTargetException e) {
                Log.e("Mc/Launcher", "installDex error: ", e);
                e.printStackTrace();
                throw e;
            } catch (NoSuchMethodException e) {
                Log.e("Mc/Launcher", "installDex error: ", e);
                e.printStackTrace();
                throw e;
            } catch (IOException e) {
                Log.e("Mc/Launcher", "installDex error: ", e);
                e.printStackTrace();
                throw e;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Mc/Launcher", "installDex error: ", e);
            e.printStackTrace();
        }
    }

    /**
     * 加载插件，主类已能加载时跳过
     * 
     * @param context
     * @param pluginName assets中的插件文件名
     * @param isEncrypted 插件文件是否加密
     * @param mainClass 用于判断插件是否已加载的类名
     */
    public static void loadPlugin(Context context, String pluginName, boolean isEncrypted, String mainClass) throws Throwable {
        // The loader is captured only on the first call, so later calls with another context keep
        // using the first context's loader.
        if (pluginClassLoader == null) {
            pluginClassLoader = context.getClassLoader();
        }
        if (!isClassLoaded(mainClass)) {
            Log.i("Mc/Launcher", "loading " + pluginName + ".");
            // installPlugin swallows a missing application info, so returning here does not prove that
            // mainClass now loads.
            installPlugin(context, pluginName, isEncrypted);
            Log.i("Mc/Launcher", "load " + pluginName + " sucess.");
        } else {
            Log.i("Mc/Launcher", pluginName + " is loaded.");
        }

    }

    public static void decryptAndSave(InputStream pluginInputStream, File pluginFile) throws LauncherMgrInitException {
        // A null stream returns before the output file is opened, so nothing is written and no
        // error is raised.
        if (pluginInputStream == null)
            return;

        FileOutputStream os = null;
        try {
            // Opening the output first creates or truncates the file, so a read or decrypt failure
            // below leaves it empty.
            os = new FileOutputStream(pluginFile);
            // The whole stream is read into the buffer before decryption.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = pluginInputStream.read(chunk)) != -1)
                bos.write(chunk, 0, n);
            byte[] buffer = bos.toByteArray();
            int len = buffer.length;
            if (len == -1)
                throw new LauncherMgrInitException("Fail to read plugin file!");
            // The whole ciphertext and its length go to decryptModule, and an empty result is
            // treated as a decryption failure.
            byte[] descryptBytes = LauncherMiscUtil.decryptModule(buffer, len);
            if (descryptBytes.length == 0)
                throw new LauncherMgrInitException("Fail to descrypt plugin file!");
            os.write(descryptBytes);
        } catch (Throwable e) {
            e.printStackTrace();
            throw new LauncherMgrInitException("Fail to unpack plugin file!");
        } finally {
            // An error while closing the output is ignored, after the write has already succeeded
            // or failed.
            if (os != null)
                try {
                    os.close();
                } catch (IOException e) {
                }
        }
    }


    /**
     * Returns true only when the captured loader resolves the name. Any Exception, such as
     * ClassNotFoundException, gives false, while Errors are not caught and propagate.
     */
    private static boolean isClassLoaded(String className) {
        Class<?> clazz = null;
        try {
            clazz = pluginClassLoader.loadClass(className);
        } catch (Exception e) {
            return false;
        }
        return clazz != null;
    }
}
