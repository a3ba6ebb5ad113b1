/*
 * Abstract base runtime. It keeps the context passed to init and hands the event listener to the
 * shared LauncherEventDispatcher. Game mode and invincibility are written into static
 * McFloatSettings fields, so every instance sees the same values. All other operations do nothing,
 * and the getters return fixed values: false, 0, 1 or null. Because the class is abstract, a
 * concrete runtime must extend it and may override the operations it can perform.
 */
package com.selbezo.pesdk.launcher.impl;

import android.content.Context;

import com.selbezo.pesdk.launcher.LauncherEventDispatcher;
import com.selbezo.pesdk.launcher.LauncherEventListener;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.mcfloat.func.McFloatSettings;

import java.io.File;

/**
 * 启动器运行时信息默认实现
 *
 */
public abstract class LauncherRuntimeDefault implements LauncherRuntime {

    /**
     * Set only by init and null before init is called.
     */
    protected Context mContext;

    @Override
    public void init(Context ctx) {
        mContext = ctx;
    }

    @Override
    public void setEventListener(LauncherEventListener listener) {
        // The listener is held by the process-wide dispatcher singleton rather than by this
        // object.
        LauncherEventDispatcher.getInstance().setListener(listener);
    }

    @Override
    public void loadScript(File file) {
    }

    @Override
    public void setParsedScriptState(String scriptName, boolean enableScript) {
    }

    @Override
    public void enableScript(String scriptName, boolean enable) {
    }

    @Override
    public void setGameMode(int nGameModel) {
        // The update flag is set together with the mode. getGameMode reads the mode back from the
        // same static field.
        McFloatSettings.bUpdateGameMode = true;
        McFloatSettings.nOptionGameMode = nGameModel;
    }

    @Override
    public int getGameMode() {
        return McFloatSettings.nOptionGameMode;
    }

    @Override
    public void setGameTime(int nGameTime) {

    }

    @Override
    public int getGameTime() {
        // Always 1, whatever was passed to setGameTime.
        return 1;
    }

    @Override
    public void enableCanFly(boolean enable) {

    }

    @Override
    public void enablePlayerInvincible(boolean enable) {
        // isPlayerInvincible below does not read this field and returns false.
        McFloatSettings.bOptionPlayerInvincible = enable;
    }

    @Override
    public boolean isPlayerInvincible() {
        return false;
    }

    @Override
    public void enableShowBlood(boolean enable) {

    }

    @Override
    public void enableMiniMap(boolean enable) {

    }

    @Override
    public void enableDeathNoDrop(boolean enable) {

    }

    @Override
    public boolean isDeathNoDropEnabled() {
        return false;
    }

    @Override
    public void enableSprintRunInternal(boolean enable) {

    }

    @Override
    public boolean isSpringRunInternalEnabled() {
        return false;
    }

    @Override
    public void enableSprintRunDoubleClick(boolean enable) {

    }

    @Override
    public void resetSprintRunDoubleClick() {

    }

    @Override
    public void resetSprintRunInternal() {

    }

    @Override
    public void removePlayerEffect(int effectId) {

    }

    @Override
    public void removePlayerAllEffect() {

    }

    @Override
    public void setPlayerLevel(int playerLevel) {

    }

    @Override
    public int getPlayerLevel() {
        return 0;
    }

    @Override
    public void setGuiScale(int nGuiScale) {

    }

    @Override
    public int getGuiScale() {
        return 0;
    }

    @Override
    public Integer getEffectIdByName(String effectName) {
        // Null for every name, so callers get no effect id from this base class.
        return null;
    }

    @Override
    public void playerJump() {

    }

    @Override
    public void addEnchantItemInventory(int nItemIndex, int nItemDamage, int[] sEnchantItemsBuffer) {

    }
}
