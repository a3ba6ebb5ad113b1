package com.duowan.groundhog.mctools.activity.skin.pre3d.vos;

/**
 * A light of the scene: its position and the colours of its parts. A scene with no light is
 * drawn unlit (the textures' own colours).
 */
public class Light {
    public final Vector3 position = new Vector3(0f, 0f, 5f);
    public final Color4 ambient = new Color4(0, 0, 0, 255);
    public final Color4 diffuse = new Color4(255, 255, 255, 255);
    public final Color4 specular = new Color4(0, 0, 0, 255);
    public final Color4 emissive = new Color4(0, 0, 0, 255);
}
