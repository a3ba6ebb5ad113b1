/*
 * Brings the launcher's plugin and service objects up at runtime and keeps them current.
 * checkVersionChanged reads the installed game version into launcherVersion. If the plugin's core
 * class cannot be found, it copies the plugin package out of assets and installs its dex into the
 * application class loader. It then creates the function, spec and runtime objects by reflection
 * through loadServices. init must run first, because it supplies launcherConfig and resets the
 * version. pluginLoaded and pluginLoading are shared between the caller's thread and the
 * background loading task.
 */
package com.selbezo.pesdk.launcher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.selbezo.advertising.IMMAdvertisingManager;
import com.selbezo.dex.loader.DexInstaller;
import com.selbezo.pesdk.launcher.exception.LauncherMgrInitException;
import com.selbezo.pesdk.launcher.exception.LauncherNotSupportException;
import com.selbezo.pesdk.launcher.impl.LauncherFuncDefault;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.pesdk.util.LauncherMiscUtil;
import com.selbezo.pesdk.util.McInstallInfoUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LauncherManagerImpl extends LauncherManager {

    private static String implPackageName = "com.selbezo.pesdk.launcher.impl";

    private static String funcImplClassName =  implPackageName + ".LauncherFuncImpl";

    private static String funcSpecImplClassName =  implPackageName + ".LauncherFuncSpecImpl";

    public static String CLZ_NAME_RUNTIME =  implPackageName + ".LauncherRuntimeImpl";

    private static String coreImplClassName =  implPackageName + ".LauncherCoreImpl";

    /**
     * Runs the same load-then-services sequence as the synchronous path in checkVersionChanged,
     * but on a background thread. Failures are only logged, never thrown. It sets pluginLoading
     * for the whole run so that a second request can see a load in progress.
     */
    class LoadPluginAsyncTask extends AsyncTask {
        private Context context;
        public LoadPluginAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            pluginLoading = true;
            String msg;
            if (needsPluginLoad()) {
                Log.d("Mc/Launcher", "[LoadPluginAsyncTask] need to load plugin!");
                try {
                    loadPlugin(context);
                    pluginLoaded = true;
                } catch (Exception e) {
                    pluginLoaded = false;
                    e.printStackTrace();
                    msg = "[LoadPluginAsyncTask] Fail to load plugin! ex:" + e.getMessage();
                    Log.d("Mc/Launcher", msg);
                }
            } else {
                pluginLoaded = true;
                msg = "[LoadPluginAsyncTask] no need to load plugin!";
                Log.d("Mc/Launcher", msg);
            }
            // Services are created only after the plugin dex is installed, because their classes
            // come from it.
            if (pluginLoaded) {
                msg = "[LoadPluginAsyncTask] plugin has been loaded, to load all services!";
                Log.d("Mc/Launcher", msg);
                try {
                    loadServices(context);
                } catch (Exception e) {
                    e.printStackTrace();
                    msg = "[LoadPluginAsyncTask] Fail to load all services although plugin is loaded!";
                    Log.d("Mc/Launcher", msg);
                }
            } else {
                msg = "[LoadPluginAsyncTask] Fail to load plugin for some kind of reason!";
                Log.d("Mc/Launcher", msg);
            }
            pluginLoading = false;
            return null;
        }
    }

    /**
     * True only while LoadPluginAsyncTask is running; the timeout watcher also clears it when it
     * cancels the task.
     */
    boolean pluginLoading = false;

    /**
     * Set to the application class loader by checkVersionChanged; needsPluginLoad probes it and
     * loadPlugin installs dex files into it.
     */
    private ClassLoader pluginClassLoader = null;

    /**
     * Makes at most two attempts, one second apart, to create the services. If both fail,
     * launcherFunc falls back to LauncherFuncDefault so that getLauncherFunc does not return null.
     * The other service fields may still be unset.
     */
    private void loadServices(Context applicationContext) {
        try {
            loadAllServicesInternal(applicationContext);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Thread.sleep(1000);
                loadAllServicesInternal(applicationContext);
            } catch (Exception e1) {
                e1.printStackTrace();
                if (launcherFunc != null) {
                    return;
                }
                this.launcherFunc = new LauncherFuncDefault();
                return;
            } finally {
                // Also covers a second attempt that assigned launcherFunc and then failed on a
                // later class.
                if (launcherFunc == null)
                    this.launcherFunc = new LauncherFuncDefault();
            }
        }
    }

    /**
     * Treats the core implementation class as a marker: if pluginClassLoader cannot resolve it,
     * the plugin dex is not installed yet. This relies on pluginClassLoader having been set in
     * checkVersionChanged.
     */
    private boolean needsPluginLoad() {
        String clzName = coreImplClassName;
        try {
            pluginClassLoader.loadClass(clzName);
        } catch (ClassNotFoundException e) {
            return true;
        }
        return false;
    }

    /**
     * Loads through context.getClassLoader(), the same loader checkVersionChanged stores as
     * pluginClassLoader, so classes from the installed dex are visible here. The fields are
     * assigned one by one, so a failure on a later class leaves the earlier ones set.
     */
    private void loadAllServicesInternal(Context context) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        ClassLoader classLoader = context.getClassLoader();
        launcherFunc = (LauncherFunc) classLoader.loadClass(funcImplClassName).newInstance();
        launcherFuncSpec = (LauncherFuncSpec) classLoader.loadClass(funcSpecImplClassName).newInstance();
        launcherRuntime = (LauncherRuntime) classLoader.loadClass(CLZ_NAME_RUNTIME).newInstance();
        Log.d("debuguser","loadAllServicesInternal-launcherRuntime"+launcherRuntime);
    }

    /**
     * checkOptimizedDir runs before the install so that stale optimized dex files can be removed
     * before new ones are written to the same cache folder.
     */
    private void loadPlugin(Context context) throws Exception {
        ApplicationInfo appInfo = LauncherMiscUtil.getApplicationInfo(context);
        File cacheDir = new File(appInfo.dataDir, LauncherConstants.DEX_CACHE_FOLDER_NAME);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        LauncherPluginManager.checkOptimizedDir(context, cacheDir);
        File pluginFile = preparePluginFile(context);
        ArrayList<File> files = new ArrayList<File>();
        files.add(pluginFile);
        DexInstaller.install(pluginClassLoader, cacheDir, files);
    }

    /**
     * Returns the plugin package file under files/plugin, copying it from assets when it is absent
     * or when launcherConfig.forceReloadPlugin is set. The asset name comes from launcherVersion,
     * so the version must already be set by checkVersionChanged.
     */
    private File preparePluginFile(Context context) {
        File pluginFileFolder = new File(context.getFilesDir(), "plugin");
        if (!pluginFileFolder.exists()) {
            pluginFileFolder.mkdirs();
        }
        String pluginFileName = launcherVersion.getPluginFileName();
        if (null == pluginFileName) {
            String debugMessage = "[LauncherManager] fail to decide plugin file for version=" +  launcherVersion;
            Log.d("Mc/Launcher", debugMessage);
            debugMessage = launcherVersion.toString();
            throw new LauncherNotSupportException("No plugin for this version " + debugMessage);
        }
        // replace swaps every occurrence of "dat". For example, an asset "mc_1.dat" is saved as
        // "mc_1.apk", and its companion dex is "mc_1.apk.dex".
        File pluginFileSaved = new File(pluginFileFolder, pluginFileName.replace("dat", "apk"));
        File pluginDexFileSaved = new File(pluginFileFolder,  pluginFileName.replace("dat", "apk") + ".dex");

        Log.d("Mc/Launcher", "plugin saved file path : " + pluginFileSaved);
        if (!pluginFileSaved.exists() || launcherConfig.forceReloadPlugin) {
            // A forced reload deletes both the package and its dex, so the new copy is not paired
            // with a dex built from the old one.
            if (launcherConfig.forceReloadPlugin) {
                if (pluginFileSaved.exists()) {
                    Log.d("Mc/Launcher", "to delete existed plugin file!");
                    pluginFileSaved.delete();
                }
                if (pluginDexFileSaved.exists()) {
                    String debugMessage = "to delete existed dex file : " + pluginDexFileSaved.getAbsolutePath();
                    Log.d("Mc/Launcher", debugMessage);
                    pluginDexFileSaved.delete();
                }
            }
            InputStream pluginIs = null;
            try {
                pluginIs = context.getResources().getAssets().open(pluginFileName);
                Log.d("Mc/Launcher", "saving plugin File");
                LauncherMiscUtil.saveFile(pluginIs, pluginFileSaved);
            } catch (Exception e) {
                Log.e("Mc/Launcher", "Fail to descrypt and unpack plugin file! " + e.getMessage());
                e.printStackTrace();
                // Removes a partly written copy so that the next call copies it again instead of
                // reusing it.
                pluginFileSaved.delete();
                throw new RuntimeException("Fail to prepare plugin file " + pluginFileSaved, e);
            } finally {
                if (null != pluginIs) {
                    try {
                        pluginIs.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return pluginFileSaved;
    }

    /**
     * Returns true without loading anything only when a version was already recorded and the
     * version read now differs from it. In every other case it loads the plugin and services as
     * needed and returns false. A failed synchronous plugin load throws LauncherMgrInitException.
     */
    @Override
    public boolean checkVersionChanged(Context applicationContext, boolean forceReLoadPlugin) throws LauncherMgrInitException {
        long begTime = System.currentTimeMillis();
        String closeAsyncMsg = "[LauncherManager] forced to close async loading! sdk=" + Build.VERSION.SDK_INT;
        Log.d("Mc/Launcher", closeAsyncMsg);
        // Clearing this flag here means the later check on asyncLoadPlugin takes the synchronous
        // branch.
        launcherConfig.asyncLoadPlugin = false;
        pluginClassLoader = applicationContext.getClassLoader();

        McInstallInfoUtil.init(applicationContext);
        LauncherUtil.init(applicationContext);

        if (launcherVersion ==  null) {
            launcherVersion = new LauncherVersion();
        }
        // First call after init or reset: record the version. The caller's force flag is kept only
        // if the version is now fully set.
        if (launcherVersion.requireInit()) {
            launcherVersion.setVersion(launcherConfig.region, McInstallInfoUtil.getLauncherMcVersion(applicationContext));
            if (!launcherVersion.requireInit() && forceReLoadPlugin) {
                forceReLoadPlugin = true;
            } else {
                forceReLoadPlugin = false;
            }
        } else {
            LauncherVersion currentVersion = new LauncherVersion();
            currentVersion.setVersion(launcherConfig.region, McInstallInfoUtil.getLauncherMcVersion(applicationContext));
            // A change against the recorded version is reported to the caller and not handled
            // here; the recorded launcherVersion stays as it was.
            if (!launcherVersion.equals(currentVersion)) {
                return true;
            }
            forceReLoadPlugin = false;
        }
        Log.d("Mc/Launcher", "[LauncherManager] before check and load plugin , launcherVersion : " + launcherVersion);
        if (needsPluginLoad()) {
            if (launcherConfig.asyncLoadPlugin && !forceReLoadPlugin) {
                String msg;
                // Does not start a second task while one is loading or a load has already
                // finished.
                if (pluginLoaded || pluginLoading) {
                    msg = "[LauncherManager] LoadPluginAsyncTask is running ...";
                    Log.d("Mc/Launcher", msg);

                } else {
                    msg = "[LauncherManager] loading plugin asynchronously";
                    Log.d("Mc/Launcher", msg);
                    LoadPluginAsyncTask loadPluginTask = new LoadPluginAsyncTask(applicationContext);
                    loadPluginTask.execute();
                    final LoadPluginAsyncTask task = loadPluginTask;
                    // Cancels the loading task if it does not finish in time
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                task.get(30000, TimeUnit.MILLISECONDS);
                            } catch (InterruptedException e) {
                                String msg = "loading plugin error: " ;
                                Log.e("Mc/Launcher", msg, e);
                                task.cancel(true);
                                pluginLoading = false;
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                String msg = "loading plugin error: " ;
                                Log.e("Mc/Launcher", msg, e);
                                task.cancel(true);
                                pluginLoading = false;
                                e.printStackTrace();
                            } catch (TimeoutException e) {
                                String msg = "loading plugin timeout error: " ;
                                Log.e("Mc/Launcher", msg, e);
                                task.cancel(true);
                                pluginLoading = false;
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            } else {
                String msg = "[LauncherManager] need to load plugin!";
                Log.d("Mc/Launcher", msg);
                try {
                    msg = "[LauncherManager] loading plugin synchronously";
                    Log.d("Mc/Launcher", msg);
                    loadPlugin(applicationContext);
                    pluginLoaded = true;
                } catch (Exception e) {
                    pluginLoaded = false;
                    e.printStackTrace();
                    msg = "[LauncherManager] Fail to load plugin! ex:" + e.getMessage();
                    Log.d("Mc/Launcher", msg);
                    throw new LauncherMgrInitException("Fail to load plugin!");
                }
                // pluginLoaded is always true at this point, since the catch above throws.
                if (pluginLoaded) {
                    msg = "[LauncherManager] plugin has been loaded, to load all services!";
                    Log.d("Mc/Launcher", msg);
                    loadServices(applicationContext);
                } else {
                    msg = "[LauncherManager] Fail to load plugin for some kind of reason!";
                    Log.d("Mc/Launcher", msg);
                }
            }
        } else {
            // The core class is already resolvable, so no dex needs installing; only the service
            // objects are created.
            pluginLoaded = true;
            String msg = "[LauncherManager] no need to load plugin!";
            Log.d("Mc/Launcher", msg);

            msg = "[LauncherManager] plugin has been loaded, to load all services!";
            Log.d("Mc/Launcher", msg);
            loadServices(applicationContext);
        }

        long endTime = System.currentTimeMillis();
        Log.d("Mc/Launcher", "[LauncherManager] finish to load plugin in " + (endTime - begTime) + " ms");
        return false;
    }

    /**
     * Always returns null here.
     */
    public IMMAdvertisingManager getAdvertisingManager() {
        return null;
    }


    @Override
    public LauncherConfig getConfig() {
        return launcherConfig;
    }

    /**
     * Both modes replace the config, using a default LauncherConfig when null is passed, and the
     * extension. Both reset launcherVersion so that the next checkVersionChanged reads the version
     * again. Release mode also registers this object as the shared instance, overriding the
     * first-set rule of createInstance, and creates the services at once without installing the
     * plugin.
     */
    @Override
    public void init(Context applicationContext,
                     LauncherConfig newLauncherConfig, LauncherExtend launcherEx,
                     boolean isReleaseInits) {
        if (isReleaseInits) {
            instance = this;
            launcherConfig = newLauncherConfig;

            if (null == launcherConfig) {
                launcherConfig = new LauncherConfig();
            }
            launcherExtend = launcherEx;

            if (launcherVersion != null) {
                launcherVersion.reset();
            }
            loadServices(applicationContext);
        } else {
            launcherConfig = newLauncherConfig;

            if (null == launcherConfig) {
                launcherConfig = new LauncherConfig();
            }
            Log.d("Mc/Launcher", "[init]launcherConfig : " + launcherConfig);

            launcherExtend = launcherEx;
            if (launcherVersion != null) {
                Log.d("Mc/Launcher", "[init]reset launcherVersion ");
                launcherVersion.reset();
            }
        }

        // Cleared in both modes, even after release mode has just created the services.
        // isPluginAvailable stays false until checkVersionChanged or the task sets it.
        pluginLoaded = false;
    }

    @Override
    public boolean isPluginAvailable() {
        return pluginLoaded;
    }

    @Override
    public void loadExternalScripts() {

        if (null != launcherExtend) {
            launcherExtend.loadExternalScripts();
        }
    }


    @Override
    public void reportCustomEvent(Context context, String eventName,
                                  Map<String, String> pairs) {

        if (null != launcherExtend) {
            launcherExtend.reportCustomEvent(context, eventName, pairs);
        }
    }

    @Override
    public void reportEvent(Context context, String eventName, String data) {

        if (null != launcherExtend) {
            launcherExtend.reportEvent(context, eventName, data);
        }
    }
    @Override
    public void reportEventParams(Context context, String eventName,
                                  HashMap<String, String> params) {
    }
    /**
     * Throws NullPointerException if called before init has supplied launcherConfig.
     */
    @Override
    public void setRegion(int region) {
        launcherConfig.region = region;
    }
}
