/*
 * When enabled and the local player dies, this copies the 45 inventory slots, the 4 armor slots
 * and the player level into holder objects, then empties those slots in the game so nothing is
 * dropped. mobTick waits for the player's health to rise above zero and then writes the saved
 * items and level back. The die flag links the two steps: deathHook sets it and mobTick clears it
 * on the first tick with positive health, so each death gives one save and one restore. init must
 * run first, because the save and restore loops call get(i) on lists that init fills. leaveGame
 * resets every holder.
 */
package com.selbezo.pesdk.launcher.script.impl;

import com.selbezo.pesdk.launcher.script.ScriptTemplateSupport;
import com.selbezo.pesdk.mcfloat.func.ScriptManagerEx;
import com.selbezo.pesdk.mcfloat.model.ArmorItem;
import com.selbezo.pesdk.mcfloat.model.BagItem;
import com.selbezo.pesdkb.mcpelauncher.ScriptManager;
import com.selbezo.pesdkd.mcpelauncher.ScriptManagerD;

import java.util.ArrayList;
import java.util.List;

/**
 * 死亡不掉落
 */
public class DeathNoDropScript extends ScriptTemplateSupport {
    public static final String SCRIPT_NAME = "DeathNoDropScript";
    /**
     * Set by deathHook and cleared by mobTick once the player is alive again; the restore only
     * runs while it is true.
     */
    private boolean die = false;
    /**
     * Filled in init with one reusable holder per slot and reset on each save, so slot i always
     * maps to index i.
     */
    private List<BagItem> inventory = new ArrayList<>();
    private List<ArmorItem> armorSlotList = new ArrayList<>(4);
    /**
     * Holds the level read at death; clearAll sets it to -1.
     */
    private int playerLevel = 0;
    /**
     * Only set true, in init; while it is false, enchantments are neither read nor written back.
     */
    private boolean hasEnchantFunc = false;
    private static final int INVENTORY_SLOT_MAX = 45;
    private static final int ARMOR_SLOT_MAX = 4;

    @Override
    public void init() {
        super.init();
        // Allocating the holders here lets saveInventory and saveArmorList reuse them by index
        // instead of creating new ones at each death.
        for (int i = 0; i < INVENTORY_SLOT_MAX; i++) {
            inventory.add(new BagItem());
        }
        for (int i = 0; i < ARMOR_SLOT_MAX; i++) {
            armorSlotList.add(new ArmorItem());
        }
        hasEnchantFunc = true;
    }

    @Override
    public String getName() {
        return SCRIPT_NAME;
    }

    @Override
    public void deathHook(int murder, int murdered) {
        // The entity id is narrowed to int so it can be compared with the int victim id of this
        // overload.
        int playerId = (int) ScriptManager.nativeGetPlayerEnt();
        if (enabled && murdered == playerId) {
            die = true;
            // Each save step also clears the slots it reads.
            saveInventory();
            saveArmorList();
            savePlayerLevel();
        }
    }

    @Override
    public void deathHook(long murder, long murdered) {
        long playerId = ScriptManager.nativeGetPlayerEnt();
        if (enabled && murdered == playerId) {
            die = true;
            saveInventory();
            saveArmorList();
            savePlayerLevel();
        }
    }

    @Override
    public void mobTick() {
        if (enabled && die) {
            long playerId = ScriptManager.nativeGetPlayerEnt();
            int playerHealth = ScriptManager.nativeGetMobHealth(playerId);
            // The first tick after death with health above zero is taken as the respawn; until
            // then the tick does nothing.
            if (playerHealth > 0) {
                //玩家复活
                die = false;
                restoreInventory();
                restoreArmorList();
                restorePlayerLevel();
            }
        }
    }

    @Override
    public void leaveGame() {
        clearAll();
    }

    private void clearAll() {
        die = false;
        for (BagItem bi : inventory) {
            bi.reset();
        }
        for (ArmorItem ai : armorSlotList) {
            ai.reset();
        }
        playerLevel = -1;
    }

    private void saveInventory() {
        for (int i = 0; i < INVENTORY_SLOT_MAX; i++) {
            BagItem item = inventory.get(i);
            // Resetting first means a slot that is empty now does not keep a stack saved at an
            // earlier death.
            item.reset();
            // Second arguments 0, 1 and 2 give the id, data and count stored below; an id of zero
            // or less marks the slot as empty.
            int id = ScriptManager.nativeGetSlotInventory(i, 0);
            if (id > 0) {
                item.setId(id);
                item.setData(ScriptManager.nativeGetSlotInventory(i, 1));
                item.setCount(ScriptManager.nativeGetSlotInventory(i, 2));
                String name = ScriptManagerD.nativeGetInventoryCustomName(i);
                // Blank names are not stored, so the holder keeps whatever name reset left.
                if (name != null && name.trim().length() > 0) {
                    item.setName(name);
                }
                if (hasEnchantFunc) {
                    //附魔数据
                    int[] enchantData = ScriptManagerD.nativeGetSlotInventoryEnchants(0, i);
                    if (enchantData != null && enchantData.length > 0) {
                        item.setEnchantData(enchantData);
                    }
                }
            }
            // Every slot is cleared, whether or not it held an item.
            ScriptManager.nativeClearSlotInventory(i);
        }
    }

    private void restoreInventory() {
        for (int i = 0; i < INVENTORY_SLOT_MAX; i++) {
            BagItem item = inventory.get(i);
            // Each saved stack is passed to an add call rather than written back to slot i, so
            // stacks are re-added in slot order.
            if (item.getId() > 0) {
                if (hasEnchantFunc) {
                    int[] enchantData = item.getEnchantData();
                    if (enchantData != null && enchantData.length > 0) {
                        // Enchanted stacks pass the array together with its length.
                        ScriptManagerD.nativeAddEnchantItemInventory(item.getId(), item.getCount(), item.getData(), enchantData,enchantData.length, item.getName());
                    } else {
                        ScriptManagerD.nativeAddItemInventory(item.getId(), item.getCount(), item.getData(), item.getName());
                    }
                } else {
                    ScriptManagerD.nativeAddItemInventory(item.getId(), item.getCount(), item.getData(), item.getName());
                }
            }
        }
    }

    private void saveArmorList() {
        for (int i = 0; i < ARMOR_SLOT_MAX; i++) {
            ArmorItem armor = armorSlotList.get(i);
            // Armor slots are read here and then cleared, like inventory slots.
            armor.reset();
            int id = ScriptManagerD.nativeGetSlotArmor(i, 0);
            if (id > 0) {
                armor.id = id;
                if (hasEnchantFunc) {
                    //附魔数据
                    int[] enchantData = ScriptManagerD.nativeGetSlotInventoryEnchants(1, i);
                    if (enchantData != null && enchantData.length > 0) {
                        armor.enchantData = enchantData;
                    }
                }
                // Only occupied armor slots are cleared, by writing id 0 into them.
                ScriptManagerD.nativeSetArmorSlot(i, 0, 0);
            }
        }
    }

    private void restoreArmorList() {
        for (int i = 0; i < ARMOR_SLOT_MAX; i++) {
            ArmorItem armor = armorSlotList.get(i);
            if (armor.id > 0) {
                if (hasEnchantFunc) {
                    int[] enchantData = armor.enchantData;
                    if (enchantData != null && enchantData.length > 0) {
                        // Armor goes back into the same slot index it was read from.
                        ScriptManagerD.nativeSetArmorSlotEnchants(i, armor.id, 0, enchantData, enchantData.length);
                    } else {
                        ScriptManagerD.nativeSetArmorSlot(i, armor.id, 0);
                    }
                } else {
                    ScriptManagerD.nativeSetArmorSlot(i, armor.id, 0);
                }
            }
        }
    }

    private void savePlayerLevel() {
        playerLevel = ScriptManagerEx.dtGetPlayerLevel();
    }

    private void restorePlayerLevel() {
        // Passes the level saved at death back to the game.
        ScriptManagerEx.dtSetPlayerLevel(playerLevel);
    }
}
