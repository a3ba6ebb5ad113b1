/*
 * Constant feature answers for a launcher. Float window, skin, texture and plugin support, both
 * internal and external, report true. modpkg and dwpkg packages report false. No answer depends on
 * any state.
 */
package com.selbezo.pesdk.launcher.impl;

import com.selbezo.pesdk.launcher.LauncherFuncSpec;

/**
 * 启动器功能支持的细节
 *
 */
public class LauncherFuncSpecDefault implements LauncherFuncSpec {

    @Override
    public boolean supportFloatWindow() {
        return true;
    }

    @Override
    public boolean supportSkin() {
        return true;
    }

    @Override
    public boolean supportTexture() {
        return true;
    }

    @Override
    public boolean supportPlugin() {
        return true;
    }

    @Override
    public boolean supportPluginInternal() {
        return true;
    }

    @Override
    public boolean supportPluginExternal() {
        return true;
    }

    @Override
    public boolean supportModpkg() {
        // Fixed false; LauncherFuncSpecImpl does not override this, so it reports false as well.
        return false;
    }

    @Override
    public boolean supportDwpkg() {
        return false;
    }

}
