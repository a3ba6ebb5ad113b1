package com.selbezo.apkplugin.api;

/**
 * The skin preview that the skin plug-in (sk.dat) brings; ApkPluginLoader.getSkinPreview makes one.
 */
public interface SkinPreview {
}
