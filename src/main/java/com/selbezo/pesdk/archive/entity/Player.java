/*
 * Holds the player's inventory, abilities, level and game mode on top of what LivingEntity keeps,
 * and maps them to and from a player tag. readFrom lets the superclass read the shared fields
 * first and then reads these, rebuilding the inventory from the Inventory list's compounds. toTag
 * starts from the superclass tag, drops its id child and writes these fields back. The abilities
 * object lasts as long as the player and is refilled in place, while the inventory list is
 * replaced on each read.
 */
package com.selbezo.pesdk.archive.entity;

import com.selbezo.pesdk.archive.InventorySlot;
import com.selbezo.pesdk.archive.ItemStack;
import com.selbezo.pesdk.archive.io.NBTTag;

import java.util.ArrayList;
import java.util.List;

/**
 * The player kept in level.dat: the inventory, the abilities, the experience level and the game
 * mode, besides the position and health of any creature.
 */
public class Player extends LivingEntity {
    private List<InventorySlot> inventory = new ArrayList<InventorySlot>();
    private PlayerAbilities abilities = new PlayerAbilities();
    private int playerLevel = 0;
    private int playerGameMode = 0;

    public Player() {
        // Marks this object as a player even when it is made without reading a tag.
        setEntityTypeId(EntityType.PLAYER.getId());
    }

    public List<InventorySlot> getInventory() {
        return inventory;
    }

    public void setInventory(List<InventorySlot> inventory) {
        this.inventory = inventory;
    }

    public PlayerAbilities getAbilities() {
        return abilities;
    }

    public int getPlayerLevel() {
        return playerLevel;
    }

    public void setPlayerLevel(int playerLevel) {
        this.playerLevel = playerLevel;
    }

    public int getPlayerGameMode() {
        return playerGameMode;
    }

    public void setPlayerGameMode(int playerGameMode) {
        this.playerGameMode = playerGameMode;
    }

    @Override
    public void readFrom(NBTTag compound) {
        super.readFrom(compound);
        // Set again after super.readFrom, so the player reports the player type whatever the
        // superclass set from the tag.
        setEntityTypeId(EntityType.PLAYER.getId());
        playerLevel = compound.number("PlayerLevel", 0).intValue();
        playerGameMode = compound.number("PlayerGameMode", 0).intValue();
        NBTTag ab = compound.get("abilities");
        // Abilities are read only when the child exists and is a compound; otherwise the object
        // keeps its current values.
        if (ab != null && ab.type == NBTTag.COMPOUND) {
            abilities.readFrom(ab);
        }
        // A fresh list, so an earlier inventory is dropped even when the tag has no Inventory
        // list.
        inventory = new ArrayList<InventorySlot>();
        NBTTag inv = compound.get("Inventory");
        if (inv != null && inv.type == NBTTag.LIST) {
            for (NBTTag slot : inv.items()) {
                // Missing children become 0: a slot compound holding only an id of 1 gives slot 0,
                // damage 0 and count 0.
                inventory.add(new InventorySlot(slot.number("Slot", 0).byteValue(),
                        new ItemStack(slot.number("id", 0).shortValue(), slot.number("Damage", 0).shortValue(),
                                slot.number("Count", 0).intValue())));
            }
        }
    }

    @Override
    public NBTTag toTag() {
        NBTTag t = super.toTag();
        t.remove("id");
        t.setNumber("PlayerLevel", NBTTag.INT, playerLevel);
        t.setNumber("PlayerGameMode", NBTTag.INT, playerGameMode);
        NBTTag ab = t.get("abilities");
        // A new abilities compound is made only when super.toTag gave none of compound type;
        // otherwise writeTo updates the existing one and leaves its other children as they are.
        if (ab == null || ab.type != NBTTag.COMPOUND) {
            ab = NBTTag.compound("abilities");
            t.put(ab);
        }
        abilities.writeTo(ab);
        // The inventory list is built afresh from the current slots, and put replaces any
        // Inventory child of the same name.
        NBTTag inv = NBTTag.list("Inventory", NBTTag.COMPOUND);
        for (InventorySlot slot : inventory) {
            NBTTag s = NBTTag.compound("");
            ItemStack stack = slot.getContents();
            // Count and Slot are written as BYTE, Damage and id as SHORT; readFrom accepts any
            // numeric type for each of them.
            s.put(new NBTTag(NBTTag.BYTE, "Count", (byte) stack.getAmount()));
            s.put(new NBTTag(NBTTag.SHORT, "Damage", stack.getDurability()));
            s.put(new NBTTag(NBTTag.BYTE, "Slot", slot.getSlot()));
            s.put(new NBTTag(NBTTag.SHORT, "id", stack.getTypeId()));
            inv.items().add(s);
        }
        t.put(inv);
        return t;
    }
}
