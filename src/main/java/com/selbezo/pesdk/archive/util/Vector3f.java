/*
 * Holds three mutable float coordinates. The constructor sets them together, and the getters and
 * setters read or change one axis at a time. No value is checked or bounded.
 */
package com.selbezo.pesdk.archive.util;

/**
 * A position in the world.
 */
public class Vector3f {
    private float x;
    private float y;
    private float z;

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getZ() {
        return z;
    }

    public void setZ(float z) {
        this.z = z;
    }
}
