package com.duowan.groundhog.mctools.activity.skin.pre3d.vos;

/**
 * How the scene is drawn: blocky textures (nearest texel) with their transparent texels left out,
 * so the overlay layers show the parts beneath where they are empty.
 */
public class RenderConfig {
    public boolean nearestTexels = true;
    public boolean alphaTest = true;
}
