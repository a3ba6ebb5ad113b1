package com.selbezo.pesdk.launcher;

/**
 * Which launcher functions the loaded launcher library supports.
 */
public interface LauncherFuncSpec {

    boolean supportFloatWindow();

    boolean supportSkin();

    boolean supportTexture();

    boolean supportPlugin();

    boolean supportPluginInternal();

    boolean supportPluginExternal();

    boolean supportModpkg();

    boolean supportDwpkg();
}
