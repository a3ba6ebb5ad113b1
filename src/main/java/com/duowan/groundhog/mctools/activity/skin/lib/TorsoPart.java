package com.duowan.groundhog.mctools.activity.skin.lib;

/**
 * The jacket layer over the body (64x64 skins): the 8x12x4 block at (16,32), drawn inflated.
 */
public class TorsoPart extends BodyPart {
    public TorsoPart() {
        super(BodyPartType.ARMOR_BODY);
    }

    @Override
    public void defineFaces() {
        addFace(FaceType.FRONT, 20, 36, 8, 12);
        addFace(FaceType.RIGHT, 28, 36, 4, 12);
        addFace(FaceType.BACK, 32, 36, 8, 12);
        addFace(FaceType.LEFT, 16, 36, 4, 12);
        addFace(FaceType.TOP, 20, 32, 8, 4);
        addFace(FaceType.BOTTOM, 28, 32, 8, 4);
        setInflated(true);
    }
}
