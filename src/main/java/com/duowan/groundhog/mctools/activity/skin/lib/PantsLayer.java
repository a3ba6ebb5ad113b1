package com.duowan.groundhog.mctools.activity.skin.lib;

/**
 * The pants layer over the right leg (64x64 skins): the 4x12x4 block at (0,32), drawn inflated.
 */
public class PantsLayer extends BodyPart {
    public PantsLayer() {
        super(BodyPartType.ARMOR_LEG_RIGHT);
    }

    @Override
    public void defineFaces() {
        addFace(FaceType.FRONT, 4, 36, 4, 12);
        addFace(FaceType.RIGHT, 8, 36, 4, 12);
        addFace(FaceType.BACK, 12, 36, 4, 12);
        addFace(FaceType.LEFT, 0, 36, 4, 12);
        addFace(FaceType.TOP, 4, 32, 4, 4);
        addFace(FaceType.BOTTOM, 8, 32, 4, 4);
        setInflated(true);
    }
}
