/*
 * Adds the wool colour, read from and written to the Color child of the sheep's tag after Animal
 * handles its own fields; a missing Color child reads as 0.
 */
package com.selbezo.pesdk.archive.entity;

import com.selbezo.pesdk.archive.io.NBTTag;

/**
 * A sheep and the colour of its wool (DataConstants.ColorDataItem ids).
 */
public class Sheep extends Animal {
    private byte color = 0;

    public byte getColor() {
        return color;
    }

    public void setColor(byte color) {
        this.color = color;
    }

    @Override
    public void readFrom(NBTTag compound) {
        super.readFrom(compound);
        color = compound.number("Color", 0).byteValue();
    }

    @Override
    public NBTTag toTag() {
        NBTTag t = super.toTag();
        t.setNumber("Color", NBTTag.BYTE, color);
        return t;
    }
}
