package com.duowan.groundhog.mctools.activity.skin.lib;

/**
 * The pants layer over the left leg (64x64 skins): the 4x12x4 block at (0,48), drawn inflated.
 */
public class SleeveLayer extends BodyPart {
    public SleeveLayer() {
        super(BodyPartType.ARMOR_LEG_LEFT);
    }

    @Override
    public void defineFaces() {
        addFace(FaceType.FRONT, 4, 52, 4, 12);
        addFace(FaceType.RIGHT, 8, 52, 4, 12);
        addFace(FaceType.BACK, 12, 52, 4, 12);
        addFace(FaceType.LEFT, 0, 52, 4, 12);
        addFace(FaceType.TOP, 4, 48, 4, 4);
        addFace(FaceType.BOTTOM, 8, 48, 4, 4);
        setInflated(true);
    }
}
