// Stand-in for the extension of the game launcher's script manager inside the game (host program,
// not rebuilt): its dt* natives act on the recorded game of the ScriptManager stand-in, it keeps the
// player's bag as the game would hand it over, and it hosts the app's internal scripts
// (DeathNoDropScript, TimeLockScript, SprintRunScript, PotionAttackScript, McFloatFuncScript):
// switched on and off by name and called on each of the game's hooks.
package com.selbezo.pesdk.mcfloat.func;

import com.selbezo.pesdk.launcher.script.ScriptTemplateSupport;
import com.selbezo.pesdk.launcher.script.impl.DeathNoDropScript;
import com.selbezo.pesdk.launcher.script.impl.McFloatFuncScript;
import com.selbezo.pesdk.launcher.script.impl.PotionAttackScript;
import com.selbezo.pesdk.launcher.script.impl.SprintRunScript;
import com.selbezo.pesdk.launcher.script.impl.TimeLockScript;
import com.selbezo.pesdk.mcfloat.model.BagItem;
import com.selbezo.pesdkb.mcpelauncher.ScriptManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScriptManagerEx {

    private static final Map<String, ScriptTemplateSupport> internalScripts = new LinkedHashMap<String, ScriptTemplateSupport>();

    public static int gameMode = 0;
    public static boolean canFly = false;
    public static int playerLevel = 0;
    public static int guiScale = 0;
    public static float fov = 0;
    public static boolean fovEnabled = false;
    public static boolean bagRefreshFlag = false;
    private static List<BagItem> userBagList = new ArrayList<BagItem>();
    private static List<BagItem> gameBagList = new ArrayList<BagItem>();

    static {
        initInternalScripts();
    }

    /** A new game: fresh internal scripts, each initialised once. */
    public static void initInternalScripts() {
        internalScripts.clear();
        ScriptTemplateSupport[] all = {new DeathNoDropScript(), new TimeLockScript(), new SprintRunScript(),
                new PotionAttackScript(), new McFloatFuncScript()};
        for (ScriptTemplateSupport s : all) {
            s.init();
            internalScripts.put(s.getName(), s);
        }
    }

    public static void enableInternalScript(String name, boolean enabled) {
        ScriptTemplateSupport s = internalScripts.get(name);
        if (s != null) {
            s.setEnabled(enabled);
        }
    }

    public static boolean isInternalScriptEnabled(String name) {
        ScriptTemplateSupport s = internalScripts.get(name);
        return s != null && s.isEnabled();
    }

    public static void enableScript(String jsName) {
        try {
            ScriptManager.setEnabled(jsName, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void disableScript(String jsName) {
        try {
            ScriptManager.setEnabled(jsName, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ---- the game's hooks handed to the internal scripts ----
    public static void mobTick() {
        for (ScriptTemplateSupport s : internalScripts.values()) s.mobTick();
    }

    public static void attackHook(long attacker, long victim) {
        for (ScriptTemplateSupport s : internalScripts.values()) s.attackHook(attacker, victim);
    }

    public static void deathHook(long attacker, long victim) {
        for (ScriptTemplateSupport s : internalScripts.values()) s.deathHook(attacker, victim);
    }

    public static void useItem(int x, int y, int z, int itemId, int blockId, int side, int itemDamage, int blockDamage) {
        for (ScriptTemplateSupport s : internalScripts.values()) s.useItem(x, y, z, itemId, blockId, side, itemDamage, blockDamage);
    }

    public static void destroyBlock(int x, int y, int z, int side) {
        for (ScriptTemplateSupport s : internalScripts.values()) s.destroyBlock(x, y, z, side);
    }

    public static void explodeHook(long entity, float x, float y, float z, float power, boolean onFire) {
        for (ScriptTemplateSupport s : internalScripts.values()) s.explodeHook(entity, x, y, z, power, onFire);
    }

    public static void newLevel(boolean isClientSide) {
        for (ScriptTemplateSupport s : internalScripts.values()) s.newLevel(isClientSide);
    }

    public static void leaveGame() {
        for (ScriptTemplateSupport s : internalScripts.values()) s.leaveGame();
    }

    // ---- dt natives ----
    public static void dtPlayerJump() {
        ScriptManager.calls.add("dtPlayerJump");
        ScriptManager.playerPos[1] += 1;
    }

    public static int dtGetGameMode() {
        return gameMode;
    }

    public static void dtSetGameTime(int t) {
        ScriptManager.calls.add("dtSetGameTime(" + t + ")");
        ScriptManager.time = t;
    }

    public static void dtSetCanFly(boolean fly) {
        ScriptManager.calls.add("dtSetCanFly(" + fly + ")");
        canFly = fly;
    }

    public static boolean dtGetCanFly() {
        return canFly;
    }

    public static void dtSetPlayerLevel(int level) {
        ScriptManager.calls.add("dtSetPlayerLevel(" + level + ")");
        playerLevel = level;
    }

    public static int dtGetPlayerLevel() {
        return playerLevel;
    }

    public static void dtSetGuiScale(int scale) {
        ScriptManager.calls.add("dtSetGuiScale(" + scale + ")");
        guiScale = scale;
    }

    public static int dtGetGuiScale() {
        return guiScale;
    }

    public static void dtSetFov(float f, boolean enabled) {
        ScriptManager.calls.add("dtSetFov(" + f + "," + enabled + ")");
        fov = f;
        fovEnabled = enabled;
    }

    public static void dtResetSprintRunInternal() {
        ScriptManager.calls.add("dtResetSprintRunInternal");
        ScriptTemplateSupport s = internalScripts.get(SprintRunScript.SCRIPT_NAME);
        if (s != null) {
            s.reset();
        }
    }

    // ---- the player's bag ----
    public static void setUserBagList(List<BagItem> bagItems) {
        userBagList = bagItems;
    }

    /** The game takes the bag the app handed over when the flag is raised. */
    public static void setBagRefreshFlag(boolean flag) {
        bagRefreshFlag = flag;
        if (flag) {
            gameBagList = new ArrayList<BagItem>(userBagList);
        }
    }

    public static List<BagItem> getGameBagList() {
        return gameBagList;
    }
}
