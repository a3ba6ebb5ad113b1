/*
 * Supplies a base LauncherRuntime in which most game controls do nothing and the getters return
 * fixed values (false, 0, 1 or null), so a subclass overrides only what it supports. The
 * invincibility and game-mode calls instead write static fields of McFloatSettings, which every
 * instance shares. The event listener is handed to the LauncherEventDispatcher instance. init must
 * be called to set mContext before a subclass uses it.
 */
package com.selbezo.pesdk.launcher.impl;

import android.content.Context;

import com.selbezo.pesdk.launcher.LauncherEventDispatcher;
import com.selbezo.pesdk.launcher.LauncherEventListener;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.mcfloat.func.McFloatSettings;

import java.io.File;

/**
 * RuntimeApi的内部缺省实现，可提供给外部接口类继承
 *
 */
public abstract class LauncherRuntimeDefault implements LauncherRuntime {

    /**
     * Null until init is called; init stores a reference to the given Context.
     */
    protected Context mContext;

    public void init(Context from) {
        this.mContext = from;
    }

    @Override
    public void setParsedScriptState(String scriptName, boolean state) {

    }

    @Override
    public void enableScript(String scriptName, boolean state) {

    }

    @Override
    public void loadScript(File file) {

    }

    @Override
    public void enablePlayerInvincible(boolean bOptionPlayerInvincible) {
        // Stored in a static field, so the value is visible to every instance and to any code
        // reading McFloatSettings.
        McFloatSettings.bOptionPlayerInvincible = bOptionPlayerInvincible;
    }

    @Override
    public boolean isPlayerInvincible() {
        return false;
    }

    @Override
    public void addEnchantItemInventory(int id, int type, int[] enchantments) {
    }

    @Override
    public void enableMiniMap(boolean canSee) {
    }

    @Override
    public void enableSprintRunInternal(boolean state) {
    }

    @Override
    public void enableSprintRunDoubleClick(boolean state) {
    }

    @Override
    public void enableCanFly(boolean enabled) {
    }

    @Override
    public void removePlayerEffect(int playerId) {
    }

    @Override
    public void setGameMode(int mode) {
        // bUpdateGameMode is raised along with the new value; for example, setGameMode(1) leaves
        // the flag true and nOptionGameMode at 1.
        McFloatSettings.bUpdateGameMode = true;
        McFloatSettings.nOptionGameMode = mode;
    }

    @Override
    public int getGameMode() {
        // Returns whatever the last setGameMode call stored in McFloatSettings, from any instance.
        return McFloatSettings.nOptionGameMode;
    }

    @Override
    public boolean isSpringRunInternalEnabled() {
        return false;
    }

    @Override
    public void enableDeathNoDrop(boolean state) {
    }

    @Override
    public boolean isDeathNoDropEnabled() {
        return false;
    }

    @Override
    public int getPlayerLevel() {
        return 0;
    }

    @Override
    public void setPlayerLevel(int level) {
    }

    @Override
    public void removePlayerAllEffect() {
    }

    @Override
    public Integer getEffectIdByName(String name) {
        // Returns null for every name, so a caller unboxing the Integer must check for null first.
        return null;
    }

    @Override
    public void enableShowBlood(boolean show) {
    }

    @Override
    public void setGameTime(int time) {
    }

    @Override
    public int getGameTime() {
        return 1;
    }

    @Override
    public void setGuiScale(int level) {
    }

    @Override
    public int getGuiScale() {
        return 0;
    }

    @Override
    public void playerJump() {
    }

    @Override
    public void resetSprintRunInternal() {
    }

    @Override
    public void resetSprintRunDoubleClick() {
    }

    @Override
    public void setEventListener(LauncherEventListener eventListener) {
        // The listener is passed to the dispatcher from getInstance() and is not kept on this
        // object.
        LauncherEventDispatcher.getInstance().setListener(eventListener);
    }
}
