/*
 * Connects the launcher to the running game activity and exposes game controls to the rest of the
 * launcher. init stores the activity and searches installed non-system packages for another game
 * build whose native library directory replaces the default path. Game actions are passed to the
 * static native bridges ScriptManager, ScriptManagerD and ScriptManagerEx, or they set shared
 * flags in McFloatSettings, RolePosition and script classes that other code reads later. Asset
 * reads try the textureOverrides list in order and fall back to the activity's AssetManager.
 * onGameActivityCreating rebuilds that list, initScriptManager and initAtlasMeta add to it, and
 * onDestory clears it.
 */
package com.selbezo.pesdk.launcher.impl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.selbezo.pesdk.launcher.LauncherEventDispatcher;
import com.selbezo.pesdk.launcher.LauncherEventListener;
import com.selbezo.pesdk.launcher.LauncherExtend;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.launcher.script.impl.McFloatFuncScript;
import com.selbezo.pesdk.launcher.script.impl.PotionAttackScript;
import com.selbezo.pesdk.mcfloat.func.DtBuilding;
import com.selbezo.pesdk.mcfloat.func.DtContextHelper;
import com.selbezo.pesdk.mcfloat.func.DtEntityBloodFunc;
import com.selbezo.pesdk.mcfloat.func.DtItemInventory;
import com.selbezo.pesdk.mcfloat.func.DtLocalStore;
import com.selbezo.pesdk.mcfloat.func.DtPlugin;
import com.selbezo.pesdk.mcfloat.func.DtPotion;
import com.selbezo.pesdk.mcfloat.func.McFloatSettings;
import com.selbezo.pesdk.mcfloat.func.ScriptManagerEx;
import com.selbezo.pesdk.mcfloat.model.BagItem;
import com.selbezo.pesdk.mcfloat.model.PotionItem;
import com.selbezo.pesdk.mcfloat.model.RolePosition;
import com.selbezo.pesdk.mcfloat.util.McFloatUtil;
import com.selbezo.pesdk.util.LauncherMcVersion;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.pesdkb.mcpelauncher.MaraudersMap;
import com.selbezo.pesdkb.mcpelauncher.ScreenshotHelper;
import com.selbezo.pesdkb.mcpelauncher.ScriptManager;
import com.selbezo.pesdkb.mcpelauncher.ScriptOverrideTexturePack;
import com.selbezo.pesdkb.mcpelauncher.ScriptTextureDownloader;
import com.selbezo.pesdkb.mcpelauncher.TexturePack;
import com.selbezo.pesdkb.mcpelauncher.Utils;
import com.selbezo.pesdkb.mcpelauncher.api.modpe.MobEffect;
import com.selbezo.pesdkb.mcpelauncher.jsapi.NativeEntityApi;
import com.selbezo.pesdkb.mcpelauncher.texture.AtlasProvider;
import com.selbezo.pesdkb.mcpelauncher.texture.ClientBlocksJsonProvider;
import com.selbezo.pesdkb.mcpelauncher.texture.ContentsProvider;
import com.selbezo.pesdkb.mcpelauncher.texture.ResourcesProvider;
import com.selbezo.pesdkb.mcpelauncher.texture.TextureListProvider;
import com.selbezo.pesdkd.McFuncManager;
import com.selbezo.pesdkd.mcpelauncher.ScriptManagerD;
import com.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.RhinoException;

public class LauncherRuntimeImpl implements LauncherRuntime {

    public static final int INPUT_STATUS_CANCELLED = 0;
    public static final int INPUT_STATUS_OK = 1;
    /**
     * A single RolePosition shared by every instance through shareRolePosition. It is created on
     * first use and holds the pending teleport request.
     */
    private static RolePosition rolePosition = null;

    // mc本地库地址
    public static String MC_NATIVE_LIBRARY_DIR = "/data/data/com.mojang.minecraftpe/lib/";
    /**
     * This is computed once at class load from the default directory, so any code that changes
     * MC_NATIVE_LIBRARY_DIR must also rebuild this path, as init does. findMinecraftLibLength
     * reads this path.
     */
    public static String MC_NATIVE_LIBRARY_LOCATION = MC_NATIVE_LIBRARY_DIR + "libminecraftpe.so";

    /**
     * getPlayerIds reuses this list, clearing and refilling it. Callers get the same list object
     * back each time, and its contents change on the next call.
     */
    private static List<Long> allPlayerIds = new ArrayList<Long>();
    private Activity mcContext;
    private ResourcesProvider resourcesProvider = null;
    /**
     * Order matters: getInputStreamForAsset returns the first pack that yields a stream, so
     * earlier entries override later ones and the game's own assets.
     */
    public List<TexturePack> textureOverrides = new ArrayList<TexturePack>();

    /**
     * These two switches are read only by getMcpeConfig when the native config is built. init and
     * onDestory reset both to false.
     */
    private boolean externalModEnabled = false;
    private boolean externalJsEnabled = false;

    /**
     * Collects script error text for debugging. appendDebugScriptMsg skips text that is already
     * present, so repeated errors are stored once.
     */
    private StringBuffer debugScriptErrorBuffer = new StringBuffer();

    /**
     * The first call creates the position with updateFlag false, so there is no pending teleport
     * until setPlayerPos sets the flag.
     */
    public static RolePosition shareRolePosition() {
        if (rolePosition == null) {
            rolePosition = new RolePosition();
            rolePosition.updateFlag = false;
        }
        return rolePosition;
    }

    @Override
    public void init(Activity mcContext) {

        this.mcContext = mcContext;
        // Each init starts with external mods and scripts turned off until setModJsSwitch turns
        // them on again.
        setModJsSwitch(false, false);
        DtContextHelper.initMcFloat(mcContext);

        try {
            PackageManager pm = mcContext.getPackageManager();
            // Flag 0 asks only for basic package info. That is enough here, because only
            // applicationInfo and packageName are read.
            List<PackageInfo> pkgs = pm.getInstalledPackages(0);

            for (int i = 0; i < pkgs.size(); i++) {
                PackageInfo pi = pkgs.get(i);

                // System apps are skipped, and so is the default game package below, whose library
                // already sits at the default path.
                if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    continue;
                }

                if ("com.mojang.minecraftpe".equals(pi.packageName)) {
                    continue;
                }

                // A package is a candidate if its name is found in McInstallInfoUtil.wyPkgName or
                // starts with "com.netease". Its label is then compared with a fixed string.
                if (McInstallInfoUtil.wyPkgName.indexOf(pi.packageName) > -1 || pi.packageName.startsWith("com.netease")) {
                    try {
                        String label = pi.applicationInfo.loadLabel(mcContext.getPackageManager()).toString();
                        // The first package whose label matches wins because of the break.
                        // Packages whose label fails to load are skipped through the inner catch.
                        if (label.equals("我的世界")) {

                            // nativeLibraryDir has no trailing slash, unlike the default
                            // directory, so the next line adds "/" before the library file name.
                            MC_NATIVE_LIBRARY_DIR = pi.applicationInfo.nativeLibraryDir;
                            MC_NATIVE_LIBRARY_LOCATION = MC_NATIVE_LIBRARY_DIR + "/libminecraftpe.so";
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("hymcbox", "LauncherRuntimeImpl-MC_NATIVE_LIBRARY_LOCATION:" + MC_NATIVE_LIBRARY_LOCATION);
    }

    @Override
    public void setEventListener(LauncherEventListener listener) {
        LauncherEventDispatcher.getInstance().setListener(listener);
    }

    @Override
    public Activity getMcActivity() {
        return mcContext;
    }

    @Override
    public void showMessage(final String message, final String suffix) {
        // Before init sets the activity, messages are dropped instead of being posted to a UI
        // thread that does not exist.
        if (mcContext != null) {
            mcpePrintf(message, suffix);
        }
    }

    @Override
    public boolean isRemoteWorld() {
        return ScriptManager.isRemote;
    }

    @Override
    public void setRemoteWorld(boolean isRemote) {
        Log.i("nadiee", "LauncherRuntimeImpl-setRemoteWorld- isRemote:" + isRemote);
        // The flag is a static on ScriptManager, so it is shared by all callers and read back by
        // isRemoteWorld.
        ScriptManager.isRemote = isRemote;
    }

    @Override
    public boolean isLanWorld() {
        return ScriptManager.isLanGame;
    }

    @Override
    public void playerJump() {
        ScriptManagerEx.dtPlayerJump();
    }

    @Override
    public void loadScript(File scriptFile) throws IOException {
    }

    @Override
    public void loadModPkg(File packFile) throws IOException {
        Log.d("Mc/Launcher", "load modpkg=" + packFile.getAbsolutePath());
    }

    @Override
    public void setParsedScriptState(String scriptName, boolean state) {
    }

    @Override
    public void enableScript(final String jsName, final boolean isEnable) {
        // An IOException is only printed, so the caller cannot tell whether the script's state
        // actually changed.
        try {
            ScriptManager.setEnabled(jsName, isEnable);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void takeScreenShot(String screenhsotName) {
        ScriptManager.takeScreenshot(screenhsotName);
    }

    @Override
    public void takeScreenShot(String screenhsotName, boolean isGetBitMap) {
        ScriptManager.takeScreenshotWithCallBack(screenhsotName, isGetBitMap);
    }

    @Override
    public void takeScreenShotWithWM(String screenhsotName, boolean isShowIcon, boolean isGetBitMap) {
        ScriptManager.takeScreenshotWithWM(screenhsotName, isShowIcon, isGetBitMap);
    }

    @Override
    public void setGameMode(int gameMode) {
        try {
            // Only modes 0 and 1 are passed on. Any other value is ignored without an error.
            if (gameMode == 1) {
                ScriptManagerD.nativeSetGameType(1);
            } else if (gameMode == 0) {
                ScriptManagerD.nativeSetGameType(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Mc/Launcher", "[LauncherRuntime] Fail to set game mode to " + gameMode);
            return;
        }
    }

    @Override
    public int getGameMode() {
        return ScriptManagerEx.dtGetGameMode();
    }

    @Override
    public void setGameTime(int nTime) {
        // bUpdateGameTime is true only while dtSetGameTime runs on this thread. getGameTime
        // returns the stored option, not a value read back from the game.
        McFloatSettings.bUpdateGameTime = true;
        McFloatSettings.nOptionGameTime = nTime;
        ScriptManagerEx.dtSetGameTime(nTime);
        McFloatSettings.bUpdateGameTime = false;
    }

    @Override
    public int getGameTime() {
        return McFloatSettings.nOptionGameTime;
    }

    @Override
    public boolean setPlayerPos(float x, float y, float z) {
        // The origin (0, 0, 0) is rejected as a target. Any other point is stored, and updateFlag
        // marks it as pending for whichever code applies RolePosition, so true means the request
        // was queued, not that the player has moved.
        if (x == 0 && y == 0 && z == 0) {
            return false;
        }

        RolePosition role = shareRolePosition();
        role.dest_x = x;
        role.dest_y = y;
        role.dest_z = z;
        role.updateFlag = true;
        return true;
    }

    @Override
    public float getPlayerLoc(int type) {
        return ScriptManager.nativeGetPlayerLoc(type);
    }

    /**
     * Returns true only when the native call completes without throwing an Exception.
     */
    @Override
    public boolean setRespawnPos(float x, float y, float z) {
        boolean result = false;
        try {
            ScriptManagerD.nativeSetReSpawnPos(x, y, z);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public int getRespawnLoc(int type) {
        // On failure 0 is returned, which looks the same as a real coordinate of 0.
        int result = 0;
        try {
            result = ScriptManagerD.nativeGetReSpawnPos(type);
        } catch (Exception e) {
        }
        return result;

    }

    @Override
    public void enableCanFly(boolean canFly) {
        ScriptManagerEx.dtSetCanFly(canFly);
    }

    @Override
    public boolean isPlayerCanFly() {
        return ScriptManagerEx.dtGetCanFly();
    }

    @Override
    public void enablePlayerInvincible(boolean enable) {
        try {
            // The stored flag follows enable only when the config region is 1. In other regions it
            // is forced to false, so isPlayerInvincible reports false there even though the native
            // call still receives enable.
            if (1 == LauncherManager.getInstance().getConfig().region) {
                McFloatSettings.bOptionPlayerInvincible = enable;
            } else {
                McFloatSettings.bOptionPlayerInvincible = false;
            }
            ScriptManagerD.nativeSetInvinciable(enable);

        } catch (Exception e) {
        }
    }

    @Override
    public boolean isPlayerInvincible() {
        return McFloatSettings.bOptionPlayerInvincible;
    }

    @Override
    public void enableShowBlood(boolean enable) {
        // Health display is a bundled script that is switched on and off by its file name.
        if (enable) {
            ScriptManagerEx.enableScript("b392920865578da2.js");
        } else {
            ScriptManagerEx.disableScript("b392920865578da2.js");
        }
    }

    @Override
    public void enableMiniMap(boolean enable) {
        // The minimap is also a bundled script, switched by file name in the same way.
        if (enable) {
            ScriptManagerEx.enableScript("263df0f15ecab8d9.js");
        } else {
            ScriptManagerEx.disableScript("263df0f15ecab8d9.js");
        }
    }

    @Override
    public void enableDeathNoDrop(boolean enable) {
        // In either region the flag is sent to the native side as 1 or 0, and the internal
        // DeathNoDropScript is switched off, so the native setting alone controls drops.
        if (1 == LauncherManager.getInstance().getConfig().region) {
            ScriptManagerD.nativeSetEnableDieFall(enable ? 1 : 0);
            ScriptManagerEx.enableInternalScript("DeathNoDropScript", false);
        } else {
            LauncherMcVersion mcv = McInstallInfoUtil.mcv;
            ScriptManagerD.nativeSetEnableDieFall(enable ? 1 : 0);
            ScriptManagerEx.enableInternalScript("DeathNoDropScript", false);
        }

    }

    @Override
    public boolean isDeathNoDropEnabled() {
        // Reads the native state, so the result reflects the game rather than any cached Java
        // value.
        return 1 == ScriptManagerD.nativeGetEnableDieFall();
    }

    @Override
    public void enableSprintRunInternal(boolean isOpen) {
        ScriptManagerEx.enableInternalScript("SprintRunScript", isOpen);
    }

    @Override
    public boolean isSpringRunInternalEnabled() {
        return ScriptManagerEx.isInternalScriptEnabled("SprintRunScript");
    }

    @Override
    public void enableSprintRunDoubleClick(boolean isSprintRun) {
        try {
            // Double-click sprint is only passed to McFuncManager when the config region is 2. Any
            // Throwable is swallowed.
            if (2 == LauncherManager.getInstance().getConfig().region) {
                McFuncManager.setSprintRun(isSprintRun);
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public void resetSprintRunDoubleClick() {
        try {
            if (2 == LauncherManager.getInstance().getConfig().region) {
                McFuncManager.setSprintRun(false);
            }
        } catch (Exception e) {
        }
    }

    public void resetSprintRunInternal() {
        ScriptManagerEx.dtResetSprintRunInternal();
    }

    @Override
    public void removePlayerEffect(int effectId) {
        try {
            // The player's entity id is looked up on each call, so the effect is removed from
            // whichever player entity is current.
            long id = ScriptManager.nativeGetPlayerEnt();
            ScriptManager.nativeMobRemoveEffect(id, effectId);
        } catch (Exception e) {
        }
    }

    @Override
    public void removePlayerAllEffect() {
        try {
            long id = ScriptManager.nativeGetPlayerEnt();
            ScriptManager.nativeMobRemoveAllEffects(id);

        } catch (Exception e) {
        }
    }

    @Override
    public Integer getEffectIdByName(String name) {
        // Returns null when the name is not in MobEffect's map.
        return MobEffect.effectNameToIdMap.get(name);
    }

    @Override
    public void setPlayerLevel(int level) {
        ScriptManagerEx.dtSetPlayerLevel(level);
    }

    @Override
    public int getPlayerLevel() {
        return ScriptManagerEx.dtGetPlayerLevel();
    }

    @Override
    public void setGuiScale(int scale) {
        ScriptManagerEx.dtSetGuiScale(scale);
    }

    @Override
    public int getGuiScale() {
        return ScriptManagerEx.dtGetGuiScale();
    }

    @Override
    public void addEnchantItemInventory(int id, int idx, int[] enchantInfor) {
        try {
            // The count is fixed at 1, and the array length is passed so the native side knows how
            // many enchant values to read.
            ScriptManagerD.nativeAddEnchantItemInventory(id, 1, idx, enchantInfor, enchantInfor.length, null);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public void addEnchantItemInventory(int id, int idx, int[] enchantInfor, int count) {
        try {
            ScriptManagerD.nativeAddEnchantItemInventory(id, count, idx, enchantInfor, enchantInfor.length, null);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public boolean addItemInventory(int type, int id, int count, int damage) {
        return DtItemInventory.addItemNode(type, id, count, damage, 1);
    }

    @Override
    public void setFov(float fv, boolean isEnable) {
        ScriptManagerEx.dtSetFov(fv, isEnable);
    }

    @Override
    public void setWeather(int iType, float intensity) {
        try {
            ScriptManagerD.nativeSetWeather(iType, intensity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setFallWithNoDamage(boolean enabled) {
    }

    @Override
    public void refreshUserBag(List<BagItem> bagItems) {
        // The new list is set before the refresh flag, so code that reacts to the flag finds the
        // new items already in place.
        ScriptManagerEx.setUserBagList(bagItems);
        ScriptManagerEx.setBagRefreshFlag(true);
    }

    @Override
    public List<BagItem> getUserBag() {
        return ScriptManagerEx.getGameBagList();
    }

    @Override
    public void saveDeathPosition() {
        String mMapName = DtContextHelper.getGameWorldDir();
        float x = ScriptManager.nativeGetPlayerLoc(0);
        float y = ScriptManager.nativeGetPlayerLoc(1);
        float z = ScriptManager.nativeGetPlayerLoc(2);
        // Each coordinate is rounded half-up to two decimals, so 12.3456 becomes 12.35, before
        // McFloatUtil formats them. The result is stored under the key DIE_POSITION for the
        // current world directory.
        float x1 = new BigDecimal(x).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        float y1 = new BigDecimal(y).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        float z1 = new BigDecimal(z).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        String diePosition = McFloatUtil.getLocationString(x1, y1, z1);
        DtLocalStore.setKeyVar(mMapName, "DIE_POSITION", diePosition);
    }


    public void saveScreenShotBitmap(Bitmap bitmap, String fileName) {
        ScreenshotHelper.saveScreenShortBitmap(bitmap, fileName);
    }

    @Override
    public boolean isHideGameGui() {
        // Always reports true, whatever the game state.
        return true;
    }

    @Override
    public void changeGameGuiStatus() {

    }

    @Override
    public DtPlugin getDtPlugin() {
        return DtPluginImpl.getInstance();
    }

    public void setNoclip(boolean enabled) {
        try {
            // Through-wall movement is toggled natively. Enabling it also adds night vision with
            // duration 3600 and level 1. Disabling it removes night vision only when the config
            // region is 2.
            ScriptManagerD.nativeSetThroughWall(enabled);

            long id = ScriptManager.nativeGetPlayerEnt();
            if (enabled)
                ScriptManager.nativeMobAddEffect(id, MobEffect.nightVision, 3600, 1, false, true);
            else if (2 == LauncherManager.getInstance().getConfig().region)
                ScriptManager.nativeMobRemoveEffect(id, MobEffect.nightVision);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void enableFlyButton(boolean enabled) {
        try {
            ScriptManagerD.nativeEnableFlyButton(enabled);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void setGameFontColor(String model) {
        McInstallInfoUtil.TYPE_CODE = model;
    }


    @Override
    public void addPlayerEffect(int effectId, int second, int level, boolean showParticels) {
        try {
            long id = ScriptManager.nativeGetPlayerEnt();
            ScriptManager.nativeMobAddEffect(id, effectId, second, level, false, showParticels);
        } catch (Exception e) {
        }
    }

    @Override
    public void removePlayerAllNegativeEffect() {
        try {
            long id = ScriptManager.nativeGetPlayerEnt();
            // Every effect listed in DtPotion.negativeList is removed from the player one at a
            // time. If the list is empty, nothing happens.
            if (!DtPotion.negativeList.isEmpty()) {
                for (PotionItem pi : DtPotion.negativeList) {
                    int effectId = pi.id;
                    ScriptManager.nativeMobRemoveEffect(id, effectId);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void addAttackPotion(int postive, int id, int level) {
        Map<Integer, PotionItem> items = null;
        // A value of 1 selects the positive potion map and 2 the negative one. Any other value
        // returns without changes.
        if (postive == 1) {
            items = PotionAttackScript.positivePotionItems;
        } else if (postive == 2) {
            items = PotionAttackScript.negativePotionItems;
        } else {
            return;
        }
        // Conflicting potions are removed before the new one is stored, so the map never holds
        // this id together with one that conflicts with it.
        PotionAttackScript.removeConflictPotion(postive, id);
        // An existing entry is reused and only its level changes. For example, calling with id 5
        // and level 2 when id 5 is already stored at level 1 updates that entry to level 2.
        PotionItem it = items.get(id);
        if (it == null) {
            it = new PotionItem();
            // The id and level are narrowed to short, so values above 32767 wrap around.
            it.id = (short) id;
        }
        it.level = (short) level;
        items.put(id, it);
    }

    @Override
    public void changeAttackPotionDuration(int second) {
        PotionAttackScript.changeDuration(second);
    }

    @Override
    public void clearAllAttackPotions() {
        PotionAttackScript.clearAllPotions();
    }

    @Override
    public void clearAllAttackNegativePotions() {
        PotionAttackScript.clearAllNegativePotions();
    }

    @Override
    public void enablePotionAttack(boolean enabled) {
        ScriptManagerEx.enableInternalScript("PotionAttackScript", enabled);
    }

    @Override
    public boolean isPotionAttackEnabled() {
        return ScriptManagerEx.isInternalScriptEnabled("PotionAttackScript");
    }

    @Override
    public void removeEntityTypeItems(int type) {
        try {
            // Every entity the native API reports is checked, and each one whose type id equals
            // type is removed. A Throwable partway through stops the scan.
            long[] ids = NativeEntityApi.getAll();
            for (long id : ids) {
                int itemTy = ScriptManager.nativeGetEntityTypeId(id);
                if (itemTy == type) {
                    ScriptManager.nativeRemoveEntity(id);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 给装备指定名字
     *
     * @param idx  物品栏的索引
     * @param name 要指定的名字
     */
    public void setInventoryCustomName(int idx, String name) {
        try {
            ScriptManagerD.nativeSetInventoryCustomName(idx, name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获得给定物品栏索引对应的装备上的名字
     *
     * @param idx 物品栏索引值
     */
    public String getInventoryCustomName(int idx) {
        String actorName = null;
        try {
            actorName = ScriptManagerD.nativeGetInventoryCustomName(idx);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return actorName;
    }

    @Override
    public void setTimeStop(int state) {
        try {
            ScriptManagerD.nativeSetTimeStop(state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Long> getPlayerIds() {
        if (allPlayerIds == null) {
            allPlayerIds = new ArrayList<Long>();
        }
        // The shared list is cleared and then filled with a copy of ScriptManager.allplayers taken
        // at the time of this call.
        allPlayerIds.clear();
        List<Long> runtimePlayerIds = ScriptManager.allplayers;
        allPlayerIds.addAll(runtimePlayerIds);
        return allPlayerIds;
    }

    @Override
    public String getPlayerName(Long playerId) {

        // A null id returns null without calling the native side.
        if (playerId == null) {
            return null;
        }
        return ScriptManagerD.nativeGetPlayerName(playerId);
    }

    @Override
    public float getRemotePlayerLoc(Long playerId, int type) {
        float loc = 0.0f;
        try {
            // Region 1 reads through ScriptManagerD and other regions through ScriptManager. Any
            // Exception gives 0.
            if (1 == LauncherManager.getInstance().getConfig().region) {
                loc = ScriptManagerD.nativeGetEntityLoc(playerId, type);
            } else {
                loc = ScriptManager.nativeGetEntityLoc(playerId, type);
            }
        } catch (Exception e) {
        }
        return loc;
    }

    @Override
    public boolean setRemotePlayerPos(Long playerId, float x, float y, float z) {
        boolean result = false;
        // Returns true only for a non-null id when the region's native setter did not throw.
        if (playerId != null) {
            try {
                if (1 == LauncherManager.getInstance().getConfig().region) {
                    ScriptManagerD.nativeSetPosition(playerId, x, y, z);
                } else {
                    ScriptManager.nativeSetPosition(playerId, x, y, z);
                }
                result = true;
            } catch (Exception e) {
            }
        }
        return result;
    }

    public void saveGameData() {
        try {
            // isSavingMap is set before entity data is written and is not reset here. Code that
            // watches it decides when saving is finished.
            ScriptManagerD.isSavingMap = true;
            DtEntityBloodFunc.saveEntityToFile(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBlockUpdateForbidden(boolean result) {
        try {
            ScriptManagerD.nativeForbidBlockUpdate(result);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setExplodeForbidden(boolean result) {
        // This only stores the switch. McFloatFuncScript reads it when deciding how to handle
        // explosions.
        McFloatFuncScript.enableExplodeForbidden = result;
    }

    // Revoke a building afterwards.
    public void revokeBuilding() {
        // A one-shot request that DtBuilding reads and handles later.
        DtBuilding.requestRevokeBuildingOnce = true;
    }

    /**
     * 在玩家位置创建出来一个能显示信息的生物
     *
     * @param id       生物类型
     * @param skinPath 生物皮肤路径
     * @param name     生物名称
     * @param maxhp    血量
     * @param armors   盔甲信息
     * @param items    装备信息
     * @param powered  是否带电
     * @param withered 是否凋零
     * @param tamed    是否驯服
     * @return 始终返回 0
     */
    @Override
    public long setspawnEntityWithProperties(int id, String skinPath, String name, int maxhp, int[] armors, int[] items, int powered, int withered, int tamed) {
        try {
            // The entity spawns at the player's current position, read one axis at a time. Its max
            // health is registered with DtEntityBloodFunc so the health display can track it.
            long entityId = ScriptManagerD.nativeSpawnEntityWithProperties(ScriptManager.nativeGetPlayerLoc(0), ScriptManager.nativeGetPlayerLoc(1), ScriptManager.nativeGetPlayerLoc(2), id, skinPath, name, maxhp, armors, items, powered, withered, tamed);
            DtEntityBloodFunc.addNewEntity(entityId, maxhp);
        } catch (Exception e) {

            e.printStackTrace();
        }
        return 0;
    }


    @Override
    public void setMaxConnection(int max_connection) {
        try {

            ScriptManagerD.nativeSetMaxConnection(max_connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public int getServerMaxConnection() {
        // If the native read fails, 5 is returned, the same default that setFloatMaxConnection
        // assumes.
        int result = 5;
        try {
            result = ScriptManagerD.nativeGetServerMaxConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    @Override
    public void setFastAddItem(boolean bFastAdd) {
        ScriptManagerD.nativeSetFastAddItem(bFastAdd);
    }


    @Override
    public String getTransmute(String uuid, int id, int idx) {
        return ScriptManagerD.nativeGettransmute(uuid, id, idx);
    }

    @Override
    public long setspawnEntityWithEnchantProperties(int maxHealth, Object[] arguments, int[] armor, Object[] armorEnchant, int[] equipment, int[] equipmentEnchant) {
        try {
            // The argument arrays are passed to the native overload as they are, and the new
            // entity's max health is registered in the same way as for
            // setspawnEntityWithProperties.
            long entityId = ScriptManagerD.nativeSpawnEntityWithProperties(arguments, armor, armorEnchant, equipment, equipmentEnchant);
            DtEntityBloodFunc.addNewEntity(entityId, maxHealth);
        } catch (Exception e) {

            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void playMusicBoxSound(Integer musicData) {
        try {

            ScriptManagerD.nativePlayNoteBlock(musicData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public String[] getCommandBlockConfig() {
        return ScriptManagerD.nativeGetCommandBlockConfig();
    }

    @Override
    public int setCommandBlockConfig(String name) {
        return ScriptManagerD.nativeSetCommandBlockConfig(name);
    }

    @Override
    public boolean getIsOpenCommandBlock() {
        // Returns true only while the current screen name is exactly "command_block_screen". A
        // null screen gives false.
        if (ScriptManager.currentScreen != null && ScriptManager.currentScreen.equals("command_block_screen")) {
            return true;
        }
        return false;
    }

    @Override
    public float getGUIscale() {
        return ScriptManagerD.nativeGetGUIscale();
    }


    @Override
    public InputStream getLocalInputStreamForAsset(String name) {
        return getLocalInputStreamForAsset(name, null);
    }

    @Override
    public InputStream getInputStreamForAsset(String name) {
        return getInputStreamForAsset(name, null);
    }

    public InputStream getLocalInputStreamForAsset(String name, long[] length) {
        InputStream is = null;
        try {
            is = getMcAssets().open(name);
        } catch (Exception e) {

        }
        // length is an optional one-element out array that receives the available() estimate. If
        // that call fails, null is returned.
        if (is != null && length != null) {
            try {
                length[0] = is.available();
            } catch (Exception e) {
                is = null;
            }
        }
        return is;
    }

    public byte[] getFileDataBytes(String filename, boolean forceInternal) {
        InputStream is = null;
        try {
            // A null or empty name skips all lookups and returns null.
            if (filename != null && filename.length() != 0) {
                // For an absolute path, the regular file is tried first and then the
                // override-and-asset chain. For a relative name, forceInternal limits the lookup
                // to packaged assets, and otherwise overrides are tried first.
                if (filename.charAt(0) == '/') {
                    is = FileUtil.getRegularInputStream(filename);
                    if (is == null) {
                        is = getInputStreamForAsset(filename);
                    }
                } else {
                    if (forceInternal) {
                        is = getLocalInputStreamForAsset(filename);
                    } else {
                        is = getInputStreamForAsset(filename);
                    }
                }
                // As a last resort the name is opened directly as a file path.
                if (is == null) {
                    try {
                        is = new FileInputStream(new File(filename));
                    } catch (Exception e) {

                    }
                }
                if (is == null) return null;

                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                // The stream is copied in 1 KiB chunks until read returns -1. Any exception gives
                // null, and the finally block closes the stream.
                while (true) {
                    int rlen = is.read(buf);
                    if (rlen < 0) break;
                    bout.write(buf, 0, rlen);
                }

                return bout.toByteArray();
            }
        } catch (Exception e) {

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    @Override
    public byte[] getFileDataBytes(String filename) {
        byte[] data = getFileDataBytes(filename, false);

        // .meta files without these entries are read again from the internal assets
        if (data != null && filename.endsWith(".meta")) {
            // The bytes are decoded with the platform default charset just for the two substring
            // checks. If the internal re-read fails, the result becomes null.
            String fileStr = new String(data);
            if (!(fileStr.contains("portal")) && !(fileStr.contains("rabbit_foot"))) {
                data = getFileDataBytes(filename, true);
            }
        }

        return data;
    }

    @Override
    public List<TexturePack> getTextureOverrides() {
        return textureOverrides;
    }

    public InputStream getInputStreamForAsset(String name, long[] length) {
        // Packs are tried in list order. Null entries are skipped, and a pack that throws is
        // passed over for the next one.
        for (int i = 0; i < textureOverrides.size(); i++) {
            try {
                InputStream is = (textureOverrides.get(i) != null) ? textureOverrides.get(i).getInputStream(name) : null;
                if (is != null) {
                    // When length is given, the size comes from the pack that supplied the stream
                    // rather than from the stream itself.
                    if (length != null)
                        length[0] = textureOverrides.get(i).getSize(name);
                    return is;
                }
            } catch (IOException ex) {
            } catch (Exception e) {

            }

        }
        // If no override supplies the asset, the game's packaged assets are used.
        return getLocalInputStreamForAsset(name, length);
    }

    public InputStream openFallbackAsset(String name) throws IOException {
        return getMcAssets().open(name);
    }

    public AssetManager getMcAssets() {
        return mcContext.getAssets();
    }

    public TexturePack getModPkgTexturePack() {
        return ScriptManager.modPkgTexturePack;
    }

    public void mcpePrintf(final String text, final String prefix) {
        // Posting to the UI thread lets this be called from any thread. showMessage passes its
        // suffix argument into prefix, so it appears before the text.
        mcContext.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String message = prefix + text;
                LauncherExtend launcherExtend = LauncherManager.getInstance()
                        .getLauncherExtend();
                launcherExtend.showMsgInGame(mcContext, message);
            }
        });
    }

    public boolean appendDebugScriptMsg(String text) {
        boolean isappend = false;
        if (debugScriptErrorBuffer.toString().indexOf(text) < 0) {
            isappend = true;
            debugScriptErrorBuffer.append(text);
            debugScriptErrorBuffer.append("\r\n");
        }
        return isappend;
    }

    public void clearDebugScriptMsg() {
        // Deletes the whole content, so the next error is always appended.
        debugScriptErrorBuffer.delete(0, debugScriptErrorBuffer.toString().length());
    }

    public void initAtlasMeta() {
        try {
            AtlasProvider atlasProvider = new AtlasProvider("resource_packs/vanilla/textures/terrain_texture.json",
                    "images/terrain-atlas/", "terrain_texture.");
            AtlasProvider itemsProvider = new AtlasProvider("resource_packs/vanilla/textures/item_texture.json",
                    "images/items-opaque/", "item_texture.");
            // All five providers are initialised before any of them is added, so a failure during
            // init leaves textureOverrides unchanged. They are added after the packs already in
            // the list, which gives them lower priority.
            atlasProvider.initAtlas();
            itemsProvider.initAtlas();
            TextureListProvider texturesListProvider = new TextureListProvider("resource_packs/vanilla/textures/textures_list.json");
            texturesListProvider.init();
            ContentsProvider contentsProvider = new ContentsProvider("resource_packs/vanilla/contents.json");
            contentsProvider.init();
            ClientBlocksJsonProvider clientBlocksJsonProvider = new ClientBlocksJsonProvider("resource_packs/vanilla/blocks.json");
            clientBlocksJsonProvider.init();
            textureOverrides.add(atlasProvider);
            textureOverrides.add(itemsProvider);
            textureOverrides.add(texturesListProvider);
            textureOverrides.add(contentsProvider);
            textureOverrides.add(clientBlocksJsonProvider);

            // Four providers are also published on ScriptManager for other code to use directly.
            // The contents provider is only added to the override list.
            ScriptManager.terrainMeta = atlasProvider;
            ScriptManager.itemsMeta = itemsProvider;
            ScriptManager.blocksJson = clientBlocksJsonProvider;
            ScriptManager.textureList = texturesListProvider;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Returns width, height and then the ARGB pixels of the image.
    public int[] getImageData(String path, boolean isItem) {
        // A leading '/' means a file-system path. Anything else goes through the
        // override-and-asset chain.
        boolean isLocalScenyGround = path.length() > 0 && path.charAt(0) == '/';
        // This flag is reset on every call.
        ScriptManager.isEncryptImageFile = false;
        InputStream is = null;
        if (isLocalScenyGround) {
            try {
                is = FileUtil.getRegularInputStream(path);
            } catch (Exception e) {
                return null;
            }
        } else {
            is = getInputStreamForAsset(path);
        }
        // When no stream is found, a 1x1 placeholder is returned instead of null. A decode
        // failure, including a null bitmap, gives null.
        if (is == null) {
            return getFakeImageData(path, isItem);
        }
        try {
            Bitmap bm = BitmapFactory.decodeStream(is);
            int w = bm.getWidth(), h = bm.getHeight();
            // The layout is width, height, then pixels row by row. A 16x16 image needs 16*16+2 =
            // 258 ints, and its pixels start at index 2.
            int[] buf = new int[w * h + 2];
            buf[0] = w;
            buf[1] = h;
            bm.getPixels(buf, 2, w, 0, 0, w, h);
            bm.recycle();
            return buf;
        } catch (Exception e) {
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public int[] getFakeImageData(String path, boolean isItem) {
        // Width 1, height 1 and a single pixel of 0, which is fully transparent in ARGB.
        return new int[]{1, 1, 0};
    }


    public void loadDwNativeModuleFully() {
        try {
            Log.i("hymcbox", "LauncherRuntimeImpl-loadDwNativeModuleFully");
            // The library length found by init is read first, because initPatching needs it before
            // any other native setup.
            long minecraftLibLength = findMinecraftLibLength();
            MaraudersMap.initPatching(mcContext, minecraftLibLength);
            ScriptManagerD.nativeSetMCVersion(255, 255, 255, 255);

            // Native config and UI options come from stored preferences. The skin-unlock value
            // feeds getMcpeConfig here and is read again below to decide on nativeSkinUnLock.
            boolean skinUnLock = Utils.getPrefs(0).getBoolean("unlockOfficalSkin", false);
            ScriptManagerD.nativeSetConfig(this.getMcpeConfig(skinUnLock));
            boolean win10Switch = Utils.getPrefs(0).getBoolean("setWin10UiSwitch", false);
            Log.d("Mc/Launcher", "[MainActivity] win10Switch=" + win10Switch);
            ScriptManagerD.nativeSetWin10GUI(win10Switch);
            setFloatMaxConnection();
            skinUnLock = Utils.getPrefs(0).getBoolean("unlockOfficalSkin", false);
            Log.d("Mc/Launcher", "[MainActivity] skinUnLock=" + skinUnLock);
            if (skinUnLock) {
                ScriptManagerD.nativeSkinUnLock();
            }

            Log.i("hymcbox", "LauncherRuntimeImpl-loadDwNativeModuleFully-call ScriptManager.nativePrePatch");
            // Pre-patching and the texture override directory come last. An exception at any step
            // stops the remaining steps and is only logged.
            ScriptManager.nativePrePatch();
            Log.i("hymcbox", "LauncherRuntimeImpl-loadDwNativeModuleFully-call ScriptManager.nativeSetTextureOverrideDir");
            ScriptManagerD.nativeSetTextureOverrideDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        } catch (Exception e) {
            Log.i("hymcbox", "LauncherRuntimeImpl-loadDwNativeModuleFully-e:" + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setFloatMaxConnection() {
        try {

            int maxConnect = Utils.getPrefs(0).getInt("FloatMaxConnection", 5);
            Log.d("Mc/Launcher", "[MainActivity] FloatMaxConnection=" + maxConnect);
            // The stored value is sent only when it differs from the default 5.
            if (maxConnect != 5) {
                ScriptManagerD.nativeSetMaxConnection(maxConnect);

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // config[5]: skin unlock, config[2]: external scripts, config[3]: external mods
    private int[] getMcpeConfig(boolean enableSkinCompat) {
        // Slots 6 and 7 always start at 1. For example, mods on and scripts off gives config[2]=1
        // and config[3]=1, scripts only gives 1 and 0, and neither leaves both slots at 0.
        int[] config = {0, 0, 0, 0, 0, 0, 1, 1};
        config[5] = enableSkinCompat ? 1 : 0;
        Log.i("mydebug", "runtime-[getMcpeConfig]-externalJsEnabled:" + externalJsEnabled + ", externalModEnabled:" + externalModEnabled);
        if (externalModEnabled || externalJsEnabled) {
            if (externalJsEnabled)
                config[2] = 1;
            else
                config[2] = 0;
            if (externalModEnabled) {
                config[3] = 1;
                config[2] = 1;
            } else
                config[3] = 0;
        }
        return config;
    }

    public static long findMinecraftLibLength()
            throws Exception {
        // File.length returns 0 when the library is missing, and that 0 is passed on to
        // initPatching.
        return new File(MC_NATIVE_LIBRARY_LOCATION).length();
    }

    @Override
    public void scriptPrintCallback(final String text, final String scriptName) {
        mcContext.runOnUiThread(new Runnable() {
            public void run() {
                // Shown on the UI thread, so scripts can print from any thread.
                Toast.makeText(mcContext, "Script " + scriptName + ": " + text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Disables the first enabled script that appears in the error report.
    @Override
    public void scriptErrorCallback(String scriptName, Throwable t) {
        StringWriter strWriter = new StringWriter();
        PrintWriter pWriter = new PrintWriter(strWriter);
        pWriter.println("Error occurred in script: " + scriptName);
        // For Rhino errors, the failing source line is added before the stack trace so the report
        // names the script.
        if (t instanceof RhinoException) {
            String lineSrc = ((RhinoException) t).lineSource();
            if (lineSrc != null)
                pWriter.println(lineSrc);
        }
        t.printStackTrace(pWriter);
        String error = strWriter.toString();
        Set<String> enabledScripts = ScriptManager.getEnabledScripts();
        if (enabledScripts != null)
            for (String name : enabledScripts) {
                // Matching is a substring search of each enabled name in the whole report, in the
                // Set's iteration order. If no name matches, no script is disabled.
                if (error.indexOf(name) > -1) {
                    try {
                        ScriptManager.setEnabled(name, false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }

            }
    }

    @Override
    public void scriptTooManyErrorsCallback(String scriptPath) {
    }

    @Override
    public void setLevelCallback(boolean isRemoteWorld) {
    }

    @Override
    public void hideKeyboardView() {

    }

    public void statsTrackEvent(String category,
                                String action) {
    }

    @Override
    public void onGameActivityCreating(Activity activity) {
        Log.i("hymcbox", "LauncherRuntimeImpl-onGameActivityCreating -context:" + activity);
        // Utils gets the stored mcContext rather than the activity argument.
        Utils.setContext(mcContext);

        // Packs from an earlier session are dropped, and the script texture pack becomes the
        // highest-priority override. initScriptManager and initAtlasMeta add theirs after it.
        textureOverrides.clear();
        textureOverrides.add(new ScriptOverrideTexturePack(mcContext));
        ScriptTextureDownloader.attachCache(mcContext);

        LauncherExtend launcherExtend = LauncherManager.getInstance().getLauncherExtend();
        if (launcherExtend != null) {
            // The extension hook runs before the language override is applied.
            launcherExtend.beforeCreateActivity(activity);
        }

        Utils.setLanguageOverride();
    }

    @Override
    public void onGameActivityCreated(Activity activity) {
        Log.i("hymcbox", "----------------LauncherRuntimeImpl-onGameActivityCreated----------------");
        LauncherExtend launcherExtend = LauncherManager.getInstance().getLauncherExtend();
        Log.i("hymcbox", "LauncherRuntimeImpl-onGameActivityCreated -launcherExtend:" + launcherExtend);
        if (launcherExtend != null) {
            launcherExtend.afterCreateActivity(activity);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LauncherEventDispatcher.getInstance().onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onStop() {
        LauncherEventDispatcher.getInstance().onStop();
    }

    @Override
    public void onDestory() {
        // Script state and overrides are torn down, and the mod and script switches go back to
        // false so the next native config starts with both disabled.
        ScriptManager.destroy();
        textureOverrides.clear();
        LauncherEventDispatcher.getInstance().onDestory();
        externalModEnabled = false;
        externalJsEnabled = false;
    }

    @Override
    public void setModJsSwitch(boolean mod, boolean script) {
        this.externalModEnabled = mod;
        this.externalJsEnabled = script;
    }

    @Override
    public ResourcesProvider getResourcesProvider() {
        return resourcesProvider;
    }

    public void initScriptManager() {
        try {
            Log.i("hymcbox", "LauncherRuntimeImpl-initScriptManager-call ScriptManager.init");
            ScriptManager.init(mcContext, true);
            // The mod package pack may be null. getInputStreamForAsset skips null entries. The
            // skin pack is added only when present.
            textureOverrides.add(ScriptManager.modPkgTexturePack);
            if (ScriptManager.skinPack != null) {
                textureOverrides.add(ScriptManager.skinPack);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
