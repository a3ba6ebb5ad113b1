/*
 * Adds a health value to the base entity, read from and written to the Health child of the
 * entity's tag after Entity handles its own fields.
 */
package com.selbezo.pesdk.archive.entity;

import com.selbezo.pesdk.archive.io.NBTTag;

/**
 * An entity with health.
 */
public class LivingEntity extends Entity {
    private short health = 0;

    public short getHealth() {
        return health;
    }

    public void setHealth(short health) {
        this.health = health;
    }

    /** the health of a new creature of this type */
    public int getMaxHealth() {
        return getEntityType().getMaxHealth();
    }

    @Override
    public void readFrom(NBTTag compound) {
        super.readFrom(compound);
        // A missing or non-numeric Health child reads as 0.
        health = compound.number("Health", 0).shortValue();
    }

    @Override
    public NBTTag toTag() {
        NBTTag t = super.toTag();
        // setNumber keeps the type of a Health child that super.toTag already gave, otherwise
        // SHORT.
        t.setNumber("Health", NBTTag.SHORT, health);
        return t;
    }
}
