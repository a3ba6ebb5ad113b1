/*
 * Declares what the app calls on the running game. It covers getter and setter pairs for player,
 * world and option state, actions such as screenshots, item grants and entity spawning, script and
 * asset access, and calls tied to the game activity's life cycle. Positions go in as three
 * separate floats rather than as Vector3f. Single coordinates come back one axis at a time, picked
 * by an int type selector. Several getters use a different type from their setter, so a value may
 * not survive a round trip unchanged.
 */
package com.selbezo.pesdk.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.selbezo.pesdk.mcfloat.func.DtPlugin;
import com.selbezo.pesdk.mcfloat.model.BagItem;
import com.selbezo.pesdkb.mcpelauncher.TexturePack;
import com.selbezo.pesdkb.mcpelauncher.texture.ResourcesProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * What the app asks of the running game: the player, the world, the scripts, the texture packs and
 * the game activity's life cycle. The launcher library implements it (LauncherRuntimeImpl).
 */
public interface LauncherRuntime {

    void init(Activity mcContext);
    /**
     * Takes the same listener type that LauncherEventDispatcher forwards to.
     */
    void setEventListener(LauncherEventListener listener);
    Activity getMcActivity();
    void showMessage(String message, String suffix);
    boolean isRemoteWorld();
    void setRemoteWorld(boolean isRemote);
    boolean isLanWorld();
    void playerJump();
    void loadScript(File scriptFile) throws IOException;
    void loadModPkg(File packFile) throws IOException;
    void setParsedScriptState(String scriptName, boolean state);
    void enableScript(String jsName, boolean isEnable);
    /**
     * The three overloads add, in turn, a flag asking for a bitmap, then a watermark variant with
     * an icon flag. LauncherEventListener.onScreenShotSucceed is the callback shape that carries a
     * Bitmap and a path.
     */
    void takeScreenShot(String screenhsotName);
    void takeScreenShot(String screenhsotName, boolean isGetBitMap);
    void takeScreenShotWithWM(String screenhsotName, boolean isShowIcon, boolean isGetBitMap);
    void setGameMode(int gameMode);
    int getGameMode();
    void setGameTime(int nTime);
    int getGameTime();
    boolean setPlayerPos(float x, float y, float z);
    /**
     * The int type selects one axis per call, so a full position takes three calls, while
     * setPlayerPos takes all three floats at once.
     */
    float getPlayerLoc(int type);
    boolean setRespawnPos(float x, float y, float z);
    /**
     * Returns int while setRespawnPos takes floats, so any fraction given there cannot come back
     * through this getter.
     */
    int getRespawnLoc(int type);
    void enableCanFly(boolean canFly);
    boolean isPlayerCanFly();
    void enablePlayerInvincible(boolean enable);
    boolean isPlayerInvincible();
    void enableShowBlood(boolean enable);
    void enableMiniMap(boolean enable);
    void enableDeathNoDrop(boolean enable);
    boolean isDeathNoDropEnabled();
    void enableSprintRunInternal(boolean isOpen);
    /**
     * This is the getter paired with enableSprintRunInternal, though its name is spelled
     * differently.
     */
    boolean isSpringRunInternalEnabled();
    void enableSprintRunDoubleClick(boolean isSprintRun);
    void resetSprintRunDoubleClick();
    void removePlayerEffect(int effectId);
    void removePlayerAllEffect();
    Integer getEffectIdByName(String name);
    void setPlayerLevel(int level);
    int getPlayerLevel();
    void setGuiScale(int scale);
    /**
     * Int form of the GUI scale; getGUIscale returns a float, so the two are not interchangeable.
     */
    int getGuiScale();
    void addEnchantItemInventory(int id, int idx, int[] enchantInfor);
    void addEnchantItemInventory(int id, int idx, int[] enchantInfor, int count);
    boolean addItemInventory(int type, int id, int count, int damage);
    void setFov(float fv, boolean isEnable);
    void setWeather(int iType, float intensity);
    void setFallWithNoDamage(boolean enabled);
    /**
     * refreshUserBag takes a list of BagItem and getUserBag returns one, so bag contents move as
     * whole lists rather than slot by slot.
     */
    void refreshUserBag(List<BagItem> bagItems);
    List<BagItem> getUserBag();
    void saveDeathPosition();
    boolean isHideGameGui();
    void changeGameGuiStatus();
    DtPlugin getDtPlugin();
    void setGameFontColor(String model);
    void addPlayerEffect(int effectId, int second, int level, boolean showParticels);
    void removePlayerAllNegativeEffect();
    void addAttackPotion(int postive, int id, int level);
    void changeAttackPotionDuration(int second);
    void clearAllAttackPotions();
    void clearAllAttackNegativePotions();
    void enablePotionAttack(boolean enabled);
    boolean isPotionAttackEnabled();
    void removeEntityTypeItems(int type);
    void setTimeStop(int state);
    /**
     * Ids are boxed Long, the type that getPlayerName, getRemotePlayerLoc and setRemotePlayerPos
     * take to address one player.
     */
    List<Long> getPlayerIds();
    String getPlayerName(Long playerId);
    /**
     * Takes the same int type selector as getPlayerLoc.
     */
    float getRemotePlayerLoc(Long playerId, int type);
    boolean setRemotePlayerPos(Long playerId, float x, float y, float z);
    void setBlockUpdateForbidden(boolean result);
    long setspawnEntityWithProperties(int id, String skinPath, String name, int maxhp, int[] armors, int[] items, int powered, int withered, int tamed);
    void setMaxConnection(int max_connection);
    int getServerMaxConnection();
    void setFastAddItem(boolean bFastAdd);
    String getTransmute(String uuid, int id, int idx);
    long setspawnEntityWithEnchantProperties(int maxHealth, Object[] arguments, int[] armor, Object[] armorEnchant, int[] equipment, int[] equipmentEnchant);
    void playMusicBoxSound(Integer musicData);
    String[] getCommandBlockConfig();
    int setCommandBlockConfig(String name);
    boolean getIsOpenCommandBlock();
    float getGUIscale();
    InputStream getLocalInputStreamForAsset(String name);
    InputStream getInputStreamForAsset(String name);
    byte[] getFileDataBytes(String filename);
    List<TexturePack> getTextureOverrides();
    void scriptPrintCallback(String text, String scriptName);
    void scriptErrorCallback(String scriptName, Throwable t);
    void scriptTooManyErrorsCallback(String scriptPath);
    void setLevelCallback(boolean isRemoteWorld);
    void hideKeyboardView();
    void onGameActivityCreating(Activity activity);
    void onGameActivityCreated(Activity activity);
    /**
     * These three share the signatures of LauncherEventDispatcher's forwarding methods of the same
     * names.
     */
    void onActivityResult(int requestCode, int resultCode, Intent intent);
    void onStop();
    void onDestory();
    void setModJsSwitch(boolean mod, boolean script);
    ResourcesProvider getResourcesProvider();
    void resetSprintRunInternal();

    void setNoclip(boolean enabled);

    void enableFlyButton(boolean enabled);

    void saveScreenShotBitmap(Bitmap bitmap, String fileName);
}
