package com.duowan.groundhog.mctools.activity.skin.pre3d.objectPrimitives;

/**
 * A box of a skin model read from its geometry: the bone's name and the bone it hangs from
 * (skinFile), by which the animation finds the limbs and the head.
 */
public class ModelPart extends Box {
    private final String name;
    public String skinFile;

    public ModelPart(float width, float height, float depth, float[][] uvMap, String name, String skinFile) {
        super(width, height, depth, uvMap);
        this.name = name;
        this.skinFile = skinFile;
    }

    public String getName() {
        return name;
    }
}
