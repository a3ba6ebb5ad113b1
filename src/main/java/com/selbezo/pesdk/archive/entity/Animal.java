package com.selbezo.pesdk.archive.entity;

import com.selbezo.pesdk.archive.io.NBTTag;

/**
 * A creature that grows up: its age is below 0 while it is young (counting up to 0).
 */
public class Animal extends LivingEntity {
    private int age = 0;

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    @Override
    public void readFrom(NBTTag compound) {
        super.readFrom(compound);
        age = compound.number("Age", 0).intValue();
    }

    @Override
    public NBTTag toTag() {
        NBTTag t = super.toTag();
        t.setNumber("Age", NBTTag.INT, age);
        return t;
    }
}
