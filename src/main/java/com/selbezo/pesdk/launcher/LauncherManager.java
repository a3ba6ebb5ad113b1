package com.selbezo.pesdk.launcher;

import android.content.Context;

import com.selbezo.pesdk.launcher.exception.LauncherMgrInitException;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for the launcher manager: holds one process-wide instance and the service handles that a
 * subclass fills in during init and version checks.
 */
public abstract class LauncherManager {

    public static String MC_PACKAGE_NAME = "com.selbezo.pesdk.launcher.imp";

    public static String MC_PACKAGE_NAME_ABORD = "net.huya.mcpelauncher";

    /**
     * launcher manager instance
     */
    protected static LauncherManager instance = null;

    /**
     * launcher config
     */
    protected LauncherConfig launcherConfig;
    /**
     * launcher runtime
     */
    protected LauncherRuntime launcherRuntime;
    /**
     * launcher spec. function
     */
    protected LauncherFuncSpec launcherFuncSpec;
    /**
     * launcher
     */
    protected LauncherFunc launcherFunc;
    /**
     * launcher extension
     */
    protected LauncherExtend launcherExtend;
    /**
     * launcher version
     */
    protected LauncherVersion launcherVersion = null;
    /**
     * is plugin loaded just now
     */
    protected boolean pluginLoaded = false;

    /**
     *
     * check plugin version
     *
     * @param applicationContext
     *            context
     * @param forced
     *            force monitor version if changed
     * @return
     *            is version changed
     * @throws LauncherMgrInitException
     *            Manager Init Exception
     */
    public abstract boolean checkVersionChanged(Context applicationContext, boolean forced) throws LauncherMgrInitException;

    /**
     * create instance
     *
     * @param mgr
     *            new instance
     * @return new manager
     */
    public static LauncherManager createInstance(LauncherManager mgr) {
        // The first manager passed in wins. Later calls ignore mgr and return the existing
        // instance. A subclass init may still overwrite the instance directly.
        if (null == instance) {
            instance = mgr;
        }
        return instance;
    }

    /**
     *
     * get instance
     *
     * @return instance of LauncherManager
     */
    public static LauncherManager getInstance() {
        // Null until createInstance, or a subclass init that assigns the instance, has run.
        return instance;
    }


    public LauncherConfig getConfig() {
        return launcherConfig;
    }

    public LauncherExtend getLauncherExtend() {
        return launcherExtend;
    }

    public LauncherFunc getLauncherFunc() {
        return launcherFunc;
    }

    public LauncherFuncSpec getLauncherFuncSpec() {
        return launcherFuncSpec;
    }

    public LauncherRuntime getLauncherRuntime() {
        return launcherRuntime;
    }

    public LauncherVersion getLauncherVersion() {
        return launcherVersion;
    }

    /**
     *
     * init
     *
     * @param newLauncherConfig
     *            LauncherConfig
     * @param launcherEx
     *            LauncherExtend
     * @param isReleaseInits
     *            whether services are loaded right away
     * @param context            Context
     */
    public abstract void init(Context context, LauncherConfig newLauncherConfig,
                              LauncherExtend launcherEx, boolean isReleaseInits);

    /**
     *
     * @return true if pluginLoaded
     */
    public boolean isPluginAvailable() {
        // Subclass init sets this back to false, so it reports only loads done since the last
        // init.
        return pluginLoaded;
    }


    /**
     * load external scripts
     */
    public abstract void loadExternalScripts();


    /**
     * report custom event
     *
     * @param context
     *            Context
     * @param eventName
     *            eventName
     * @param pairs
     *            report data
     */
    public void reportCustomEvent(Context context, String eventName, Map<String, String> pairs) {
        // With no extension set, reporting is a silent no-op.
        if (null != launcherExtend) {
            launcherExtend.reportCustomEvent(context, eventName, pairs);
        }
    }

    /**
     * report Event
     *
     * @param context
     *            Context
     * @param eventName
     *            eventName
     * @param data
     *            report data
     */
    public void reportEvent(Context context, String eventName, String data) {
        if (null != launcherExtend) {
            launcherExtend.reportEvent(context, eventName, data);
        }
    }

    /**
     * Event parameters are not forwarded to the extension.
     */
    public void reportEventParams(Context context, String eventName,
                                  HashMap<String, String> params) {
    }

    public void setLauncherExtend(LauncherExtend launcherExtend) {
        this.launcherExtend = launcherExtend;
    }

    /**
     * set version region
     *
     * @param region
     *            region
     */
    public void setRegion(int region) {
        // Needs launcherConfig to be set by init first; before that this throws
        // NullPointerException.
        launcherConfig.region = region;
    }

}
