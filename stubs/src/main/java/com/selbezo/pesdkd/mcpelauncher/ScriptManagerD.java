// Stand-in for the native bridge of the launcher plug-in inside the game (host program, not
// rebuilt): each native* call acts on the recorded game of the ScriptManager stand-in (inventory,
// armour, player position, spawn point, game settings) and is logged in ScriptManager.calls.
package com.selbezo.pesdkd.mcpelauncher;

import com.selbezo.pesdkb.mcpelauncher.ScriptManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ScriptManagerD {

    public static boolean isSavingMap = false;

    public static int gameType = 0;
    public static int enableDieFall = 0;
    public static boolean invincible = false;
    public static boolean throughWall = false;
    public static boolean flyButton = true;
    public static boolean blockUpdateForbidden = false;
    public static boolean fastAddItem = false;
    public static int timeStop = 0;
    public static int maxConnection = 5;
    public static float[] respawnPos = new float[3];
    public static int[] config;
    /** the command block whose screen is open: {hover note, command} */
    public static String[] commandBlockConfig = null;
    /** slot -> enchantments (type 0: inventory, 1: armour) */
    public static final Map<String, int[]> enchants = new HashMap<String, int[]>();
    /** armour slot -> {id, damage} */
    public static final Map<Integer, int[]> armor = new HashMap<Integer, int[]>();
    public static final Map<Integer, String> customNames = new HashMap<Integer, String>();
    public static final Map<Long, String> playerNames = new HashMap<Long, String>();
    private static long nextEntity = 100;

    private static void record(String call) {
        ScriptManager.calls.add(call);
    }

    private static int freeSlot() {
        int slot = 0;
        while (ScriptManager.inventory.containsKey(slot)) {
            slot++;
        }
        return slot;
    }

    public static void nativeAddItemInventory(int id, int count, int damage, String name) {
        record("nativeAddItemInventory(" + id + "," + count + "," + damage + "," + name + ")");
        int slot = freeSlot();
        ScriptManager.inventory.put(slot, new int[]{id, damage, count});
        if (name != null) {
            customNames.put(slot, name);
        }
    }

    public static void nativeAddEnchantItemInventory(int id, int count, int damage, int[] enchantData, int length, String name) {
        record("nativeAddEnchantItemInventory(" + id + "," + count + "," + damage + "," + Arrays.toString(enchantData) + "," + name + ")");
        int slot = freeSlot();
        ScriptManager.inventory.put(slot, new int[]{id, damage, count});
        enchants.put("0:" + slot, Arrays.copyOf(enchantData, length));
        if (name != null) {
            customNames.put(slot, name);
        }
    }

    public static int[] nativeGetSlotInventoryEnchants(int type, int slot) {
        return enchants.get(type + ":" + slot);
    }

    public static int nativeGetSlotArmor(int slot, int what) {
        int[] a = armor.get(slot);
        return a == null ? 0 : a[what];
    }

    public static void nativeSetArmorSlot(int slot, int id, int damage) {
        record("nativeSetArmorSlot(" + slot + "," + id + "," + damage + ")");
        armor.put(slot, new int[]{id, damage});
    }

    public static void nativeSetArmorSlotEnchants(int slot, int id, int damage, int[] enchantData, int length) {
        record("nativeSetArmorSlotEnchants(" + slot + "," + id + "," + Arrays.toString(enchantData) + ")");
        armor.put(slot, new int[]{id, damage});
        enchants.put("1:" + slot, Arrays.copyOf(enchantData, length));
    }

    public static String nativeGetInventoryCustomName(int slot) {
        return customNames.get(slot);
    }

    public static void nativeSetInventoryCustomName(int slot, String name) {
        record("nativeSetInventoryCustomName(" + slot + "," + name + ")");
        customNames.put(slot, name);
    }

    public static void nativeSetGameType(int type) {
        record("nativeSetGameType(" + type + ")");
        gameType = type;
    }

    public static void nativeSetEnableDieFall(int enable) {
        record("nativeSetEnableDieFall(" + enable + ")");
        enableDieFall = enable;
    }

    public static int nativeGetEnableDieFall() {
        return enableDieFall;
    }

    public static void nativeSetInvinciable(boolean enable) {
        record("nativeSetInvinciable(" + enable + ")");
        invincible = enable;
    }

    public static void nativeSetThroughWall(boolean enable) {
        record("nativeSetThroughWall(" + enable + ")");
        throughWall = enable;
    }

    public static void nativeEnableFlyButton(boolean enable) {
        record("nativeEnableFlyButton(" + enable + ")");
        flyButton = enable;
    }

    public static void nativeForbidBlockUpdate(boolean forbid) {
        record("nativeForbidBlockUpdate(" + forbid + ")");
        blockUpdateForbidden = forbid;
    }

    public static void nativeSetFastAddItem(boolean fast) {
        record("nativeSetFastAddItem(" + fast + ")");
        fastAddItem = fast;
    }

    public static void nativeSetTimeStop(int state) {
        record("nativeSetTimeStop(" + state + ")");
        timeStop = state;
    }

    public static void nativeSetWeather(int type, float intensity) {
        record("nativeSetWeather(" + type + "," + intensity + ")");
    }

    public static void nativeSetReSpawnPos(float x, float y, float z) {
        record("nativeSetReSpawnPos(" + x + "," + y + "," + z + ")");
        respawnPos = new float[]{x, y, z};
    }

    public static int nativeGetReSpawnPos(int axis) {
        return (int) respawnPos[axis];
    }

    public static void nativeSetPosition(Long entity, float x, float y, float z) {
        ScriptManager.nativeSetPosition(entity, x, y, z);
    }

    public static float nativeGetEntityLoc(Long entity, int axis) {
        return ScriptManager.nativeGetEntityLoc(entity, axis);
    }

    public static String nativeGetPlayerName(Long playerId) {
        return playerNames.get(playerId);
    }

    public static void nativeSetMaxConnection(int max) {
        record("nativeSetMaxConnection(" + max + ")");
        maxConnection = max;
    }

    public static int nativeGetServerMaxConnection() {
        return maxConnection;
    }

    public static void nativeSetConfig(int[] cfg) {
        record("nativeSetConfig(" + Arrays.toString(cfg) + ")");
        config = cfg;
    }

    public static void nativeSetMCVersion(int major, int minor, int patch, int beta) {
        record("nativeSetMCVersion(" + major + "," + minor + "," + patch + "," + beta + ")");
    }

    public static void nativeSetWin10GUI(boolean win10) {
        record("nativeSetWin10GUI(" + win10 + ")");
    }

    public static void nativeSkinUnLock() {
        record("nativeSkinUnLock");
    }

    public static void nativeSetTextureOverrideDir(String dir) {
        record("nativeSetTextureOverrideDir(" + dir + ")");
    }

    public static long nativeSpawnEntityWithProperties(float x, float y, float z, int id, String skinPath, String name,
                                                       int maxHp, int[] armors, int[] items, int powered, int withered, int tamed) {
        long entity = nextEntity++;
        record("nativeSpawnEntityWithProperties(" + id + "," + name + "," + maxHp + ")");
        ScriptManager.entityTypes.put(entity, id);
        ScriptManager.entityPos.put(entity, new float[]{x, y, z});
        ScriptManager.health.put(entity, maxHp);
        return entity;
    }

    public static long nativeSpawnEntityWithProperties(Object[] arguments, int[] armor, Object[] armorEnchant,
                                                       int[] equipment, int[] equipmentEnchant) {
        long entity = nextEntity++;
        record("nativeSpawnEntityWithProperties(" + Arrays.toString(arguments) + ")");
        // arguments: {float[] position, skin path, name, int[] {type, health, powered, wither, tamed}}
        if (arguments != null && arguments.length > 3 && arguments[3] instanceof int[]) {
            int[] props = (int[]) arguments[3];
            if (props.length > 0) {
                ScriptManager.entityTypes.put(entity, props[0]);
            }
            if (props.length > 1) {
                ScriptManager.health.put(entity, props[1]);
            }
            if (arguments[0] instanceof float[]) {
                ScriptManager.entityPos.put(entity, (float[]) arguments[0]);
            }
        }
        return entity;
    }

    public static void nativePlayNoteBlock(Integer data) {
        record("nativePlayNoteBlock(" + data + ")");
    }

    public static String[] nativeGetCommandBlockConfig() {
        return commandBlockConfig == null ? new String[0] : commandBlockConfig.clone();
    }

    public static int nativeSetCommandBlockConfig(String command) {
        record("nativeSetCommandBlockConfig(" + command + ")");
        commandBlockConfig = new String[]{commandBlockConfig == null ? "" : commandBlockConfig[0], command};
        return 1;
    }

    public static float nativeGetGUIscale() {
        return 1f;
    }

    /**
     * The game's recipes for an item, looked up in the recipe list handed in: for id -1 the brewing
     * recipes (JSON objects with sour_potion_id, ingredient_id, dest_potion_id) that make potion idx,
     * as a JSON array; null when there are none or for other lists.
     */
    public static String nativeGettransmute(String recipes, int id, int idx) {
        record("nativeGettransmute(" + id + "," + idx + ")");
        if (recipes == null || id != -1) {
            return null;
        }
        try {
            org.json.JSONArray all = new org.json.JSONArray(recipes);
            org.json.JSONArray found = new org.json.JSONArray();
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).optInt("dest_potion_id", -1) == idx) {
                    found.put(all.getJSONObject(i));
                }
            }
            return found.length() == 0 ? null : found.toString();
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    /** Sets a note block; 0 when set. */
    public static int nativeSetNoteBlock(int x, int y, int z, int note) {
        record("nativeSetNoteBlock(" + x + "," + y + "," + z + "," + note + ")");
        ScriptManager.blocks.put(x + "," + y + "," + z, new int[]{25, note});
        return 0;
    }
}
