package com.selbezo.pesdk.launcher;

import android.app.Activity;

import com.selbezo.pesdk.launcher.exception.LauncherNotSupportException;

import java.util.Set;

/**
 * The launcher's functions that the app's screens use: start the game, skin, texture pack and the
 * enabled ModPE scripts.
 */
public interface LauncherFunc {

    void startMcWithFloatWindow(Activity from) throws LauncherNotSupportException;

    void setTexturePath(String pathname);

    String getTexturePath();

    void enableSkin(boolean enable);

    void enableTexture(boolean enable);

    boolean isEnabledSkin();

    boolean isEnabledTexture();

    void clearEnabledScripts();

    Set<String> getEnabledScripts();

    void saveEnabledScripts(Set<String> enabledScripts);

    String getSupportNewestGameVersion();

    String getPlayerSkin();
}
