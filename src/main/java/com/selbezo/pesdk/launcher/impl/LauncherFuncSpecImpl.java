/*
 * Subclass of LauncherFuncSpecDefault that redeclares every flag except supportModpkg, each with
 * the same constant as the parent. Every answer therefore matches LauncherFuncSpecDefault, and
 * supportModpkg is inherited as false.
 */
package com.selbezo.pesdk.launcher.impl;

import com.selbezo.pesdk.launcher.LauncherFuncSpec;

/**
 * 启动器功能支持的细节
 *
 */
public class LauncherFuncSpecImpl extends LauncherFuncSpecDefault implements LauncherFuncSpec {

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
    public boolean supportDwpkg() {
        return false;
    }

}
