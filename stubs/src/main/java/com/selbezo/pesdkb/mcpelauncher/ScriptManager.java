// Stand-in for the game launcher's script manager inside the game (the host program, not rebuilt):
// its native* methods reach into the running game, so here they act on a small recorded game
// (player, inventory, time, effects, blocks, entities) and log each call in `calls` for the tests.
// Its script part is real: init loads the enabled ModPE scripts from <storage>/mctools/scripts with
// Rhino (through the app's ParseThread), and the game's hooks (modTick, attackHook, ...) call the
// scripts' functions and the app's internal scripts (ScriptManagerEx).
package com.selbezo.pesdkb.mcpelauncher;

import android.app.Activity;
import android.os.Environment;

import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.mcfloat.func.ScriptManagerEx;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.pesdkb.mcpelauncher.async.ParseThread;
import com.selbezo.pesdkb.mcpelauncher.jsapi.NativeBuildApi;
import com.selbezo.pesdkb.mcpelauncher.jsapi.NativeGuiApi;
import com.selbezo.pesdkb.mcpelauncher.texture.AtlasProvider;
import com.selbezo.pesdkb.mcpelauncher.texture.ClientBlocksJsonProvider;
import com.selbezo.pesdkb.mcpelauncher.texture.TextureListProvider;
import com.selbezo.pesdkd.mcpelauncher.ScriptManagerD;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.observe.ExceptionObserve;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScriptManager {

    // ---- what the app reads of the game ----
    public static boolean isRemote = false;
    public static boolean isLanGame = false;
    public static List<Long> allplayers = new ArrayList<Long>();
    public static String currentScreen = null;
    public static AtlasProvider terrainMeta;
    public static AtlasProvider itemsMeta;
    public static ClientBlocksJsonProvider blocksJson;
    public static TextureListProvider textureList;
    public static boolean isEncryptImageFile = false;
    public static TexturePack modPkgTexturePack = null;
    public static TexturePack skinPack = null;

    // ---- the recorded game ----
    public static final List<String> calls = new ArrayList<String>();
    public static long playerEnt = 1;
    public static float[] playerPos = new float[3];
    public static float playerYaw = 0;
    public static long time = 0;
    public static boolean defaultPrevented = false;
    /** slot -> {id, data, count} */
    public static final Map<Integer, int[]> inventory = new HashMap<Integer, int[]>();
    /** entity -> health */
    public static final Map<Long, Integer> health = new HashMap<Long, Integer>();
    /** entity -> (effect id -> {duration, amplifier}) */
    public static final Map<Long, Map<Integer, int[]>> effects = new HashMap<Long, Map<Integer, int[]>>();
    /** entity -> type id */
    public static final Map<Long, Integer> entityTypes = new LinkedHashMap<Long, Integer>();
    /** entity -> position */
    public static final Map<Long, float[]> entityPos = new HashMap<Long, float[]>();
    /** "x,y,z" -> {id, damage} */
    public static final Map<String, int[]> blocks = new HashMap<String, int[]>();

    // ---- the loaded ModPE scripts ----
    private static final Map<String, Scriptable> scripts = new LinkedHashMap<String, Scriptable>();
    private static final Set<String> enabledScripts = new LinkedHashSet<String>();
    private static Activity androidContext;
    private static ExceptionObserve exceptionObserve;

    private static void record(String call) {
        calls.add(call);
    }

    /** Clears the recorded game (a new game). */
    public static void reset() {
        calls.clear();
        playerEnt = 1;
        playerPos = new float[3];
        playerYaw = 0;
        time = 0;
        defaultPrevented = false;
        inventory.clear();
        health.clear();
        health.put(playerEnt, 20);
        effects.clear();
        entityTypes.clear();
        entityPos.clear();
        blocks.clear();
        // the native bridge's records of the slots and players go with them
        ScriptManagerD.enchants.clear();
        ScriptManagerD.armor.clear();
        ScriptManagerD.customNames.clear();
        ScriptManagerD.playerNames.clear();
        allplayers.clear();
        isRemote = false;
        isLanGame = false;
        currentScreen = null;
    }

    public static File getScriptsDir() {
        return new File(Environment.getExternalStorageDirectory(), "mctools/scripts");
    }

    /** Loads every script that the launcher's preferences name as enabled. */
    public static void init(Activity context, boolean loadEnabled) throws IOException {
        androidContext = context;
        record("init");
        scripts.clear();
        enabledScripts.clear();
        if (!loadEnabled) {
            return;
        }
        String names = LauncherUtil.getPrefs(1).getString("enabledScripts", "");
        for (String name : names.split(";")) {
            if (name.length() > 0) {
                setEnabled(name, true);
            }
        }
    }

    public static void destroy() {
        record("destroy");
        scripts.clear();
        enabledScripts.clear();
    }

    public static Set<String> getEnabledScripts() {
        return enabledScripts;
    }

    /** Loads (or drops) one script of the scripts folder. */
    public static void setEnabled(String name, boolean state) throws IOException {
        if (!state) {
            enabledScripts.remove(name);
            scripts.remove(name);
            return;
        }
        File file = new File(getScriptsDir(), name);
        if (!file.isFile()) {
            return;
        }
        Reader in = new FileReader(file);
        try {
            ParseThread parser = new ParseThread(in, name, file.getAbsolutePath());
            parser.run();
            if (parser.error == null) {
                enabledScripts.add(name);
            }
        } finally {
            in.close();
        }
    }

    public static void setupContext(Context ctx) {
        ctx.setOptimizationLevel(-1);
    }

    public static void setExceptionObserve(ExceptionObserve observe) {
        exceptionObserve = observe;
    }

    /** Runs a script that ParseThread compiled, in a scope with the app's ModPE classes. */
    public static void initJustLoadedScript(Context ctx, Script script, String sourceName) throws Exception {
        ScriptableObject scope = ctx.initStandardObjects();
        ScriptableObject.defineClass(scope, NativeBuildApi.class);
        ScriptableObject.defineClass(scope, NativeGuiApi.class);
        script.exec(ctx, scope);
        scripts.put(sourceName, scope);
    }

    /** The game calls a hook of every loaded script (e.g. "modTick", "attackHook"). */
    public static void callScriptMethod(String functionName, Object... args) {
        Context ctx = Context.enter();
        try {
            setupContext(ctx);
            for (Map.Entry<String, Scriptable> e : scripts.entrySet()) {
                Object f = e.getValue().get(functionName, e.getValue());
                if (f instanceof Function) {
                    try {
                        ((Function) f).call(ctx, e.getValue(), e.getValue(), args);
                    } catch (Exception ex) {
                        if (exceptionObserve != null) {
                            exceptionObserve.obtainMessage(ex.getMessage());
                        }
                        LauncherRuntime runtime = LauncherManager.getInstance() == null ? null
                                : LauncherManager.getInstance().getLauncherRuntime();
                        if (runtime != null) {
                            runtime.scriptErrorCallback(e.getKey(), ex);
                        }
                    }
                }
            }
        } finally {
            Context.exit();
        }
    }

    // ---- the game's hooks: the scripts first, then the app's internal scripts ----
    public static void modTick() {
        callScriptMethod("modTick");
        ScriptManagerEx.mobTick();
    }

    public static void attackHook(long attacker, long victim) {
        callScriptMethod("attackHook", attacker, victim);
        ScriptManagerEx.attackHook(attacker, victim);
    }

    public static void deathHook(long attacker, long victim) {
        health.put(victim, 0);
        callScriptMethod("deathHook", attacker, victim);
        ScriptManagerEx.deathHook(attacker, victim);
    }

    public static void useItem(int x, int y, int z, int itemId, int blockId, int side, int itemDamage, int blockDamage) {
        callScriptMethod("useItem", x, y, z, itemId, blockId, side, itemDamage, blockDamage);
        ScriptManagerEx.useItem(x, y, z, itemId, blockId, side, itemDamage, blockDamage);
    }

    public static void destroyBlock(int x, int y, int z, int side) {
        callScriptMethod("destroyBlock", x, y, z, side);
        ScriptManagerEx.destroyBlock(x, y, z, side);
    }

    public static boolean explodeHook(long entity, float x, float y, float z, float power, boolean onFire) {
        defaultPrevented = false;
        callScriptMethod("explodeHook", entity, x, y, z, power, onFire);
        ScriptManagerEx.explodeHook(entity, x, y, z, power, onFire);
        return !defaultPrevented;
    }

    public static void newLevel(boolean isClientSide) {
        callScriptMethod("newLevel", isClientSide);
        ScriptManagerEx.newLevel(isClientSide);
    }

    public static void leaveGame() {
        callScriptMethod("leaveGame");
        ScriptManagerEx.leaveGame();
    }

    // ---- natives ----
    public static long nativeGetPlayerEnt() {
        return playerEnt;
    }

    public static float nativeGetPlayerLoc(int axis) {
        return playerPos[axis];
    }

    public static float nativeGetYaw(long entity) {
        return playerYaw;
    }

    public static int nativeGetSlotInventory(int slot, int what) {
        int[] item = inventory.get(slot);
        return item == null ? 0 : item[what];
    }

    public static void nativeClearSlotInventory(int slot) {
        record("nativeClearSlotInventory(" + slot + ")");
        inventory.remove(slot);
    }

    public static long nativeGetTime() {
        return time;
    }

    public static void nativeSetTime(long t) {
        record("nativeSetTime(" + t + ")");
        time = t;
    }

    public static int nativeGetMobHealth(long entity) {
        Integer h = health.get(entity);
        return h == null ? 0 : h;
    }

    public static void nativeMobAddEffect(long entity, int id, int duration, int amplifier, boolean ambient, boolean showParticles) {
        record("nativeMobAddEffect(" + entity + "," + id + "," + duration + "," + amplifier + ")");
        Map<Integer, int[]> map = effects.get(entity);
        if (map == null) {
            map = new HashMap<Integer, int[]>();
            effects.put(entity, map);
        }
        map.put(id, new int[]{duration, amplifier});
    }

    public static void nativeMobRemoveEffect(long entity, int id) {
        record("nativeMobRemoveEffect(" + entity + "," + id + ")");
        if (effects.get(entity) != null) {
            effects.get(entity).remove(id);
        }
    }

    public static void nativeMobRemoveAllEffects(long entity) {
        record("nativeMobRemoveAllEffects(" + entity + ")");
        effects.remove(entity);
    }

    public static void nativeSetPosition(Long entity, float x, float y, float z) {
        record("nativeSetPosition(" + entity + "," + x + "," + y + "," + z + ")");
        if (entity == playerEnt) {
            playerPos = new float[]{x, y, z};
        } else {
            entityPos.put(entity, new float[]{x, y, z});
        }
    }

    public static void nativeSetPositionRelative(long entity, float dx, float dy, float dz) {
        record("nativeSetPositionRelative(" + entity + "," + dx + "," + dy + "," + dz + ")");
        if (entity == playerEnt) {
            playerPos = new float[]{playerPos[0] + dx, playerPos[1] + dy, playerPos[2] + dz};
        }
    }

    public static float nativeGetEntityLoc(Long entity, int axis) {
        float[] pos = entity == playerEnt ? playerPos : entityPos.get(entity);
        return pos == null ? 0 : pos[axis];
    }

    public static int nativeGetEntityTypeId(long entity) {
        Integer type = entityTypes.get(entity);
        return type == null ? 0 : type;
    }

    public static void nativeRemoveEntity(long entity) {
        record("nativeRemoveEntity(" + entity + ")");
        entityTypes.remove(entity);
        entityPos.remove(entity);
    }

    public static void nativeSetTile(int x, int y, int z, int id, int damage) {
        record("nativeSetTile(" + x + "," + y + "," + z + "," + id + "," + damage + ")");
        blocks.put(x + "," + y + "," + z, new int[]{id, damage});
    }

    public static void nativePreventDefault() {
        record("nativePreventDefault");
        defaultPrevented = true;
    }

    public static void nativePrePatch() {
        record("nativePrePatch");
    }

    public static void takeScreenshot(String fileName) {
        record("takeScreenshot(" + fileName + ")");
    }

    public static void takeScreenshotWithCallBack(String fileName, boolean getBitmap) {
        record("takeScreenshotWithCallBack(" + fileName + "," + getBitmap + ")");
    }

    public static void takeScreenshotWithWM(String fileName, boolean showIcon, boolean getBitmap) {
        record("takeScreenshotWithWM(" + fileName + "," + showIcon + "," + getBitmap + ")");
    }

    static {
        reset();
    }
}
