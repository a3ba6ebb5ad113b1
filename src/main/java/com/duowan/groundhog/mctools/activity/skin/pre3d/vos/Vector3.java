package com.duowan.groundhog.mctools.activity.skin.pre3d.vos;

/**
 * Three floats: a position, a rotation in degrees about each axis, a scale or a pivot point.
 */
public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        setAll(x, y, z);
    }

    public void setAll(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
