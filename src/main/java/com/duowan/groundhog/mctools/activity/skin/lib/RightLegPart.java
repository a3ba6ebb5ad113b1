package com.duowan.groundhog.mctools.activity.skin.lib;

/**
 * The right leg: the 4x12x4 block at (0,16) of the skin image.
 */
public class RightLegPart extends BodyPart {
    /** A null flag counts as false; true means a skin 32 pixels tall (v is then divided by 32). */
    public RightLegPart(Boolean slimArms) {
        super(BodyPartType.LEG_RIGHT, slimArms != null && slimArms);
    }

    @Override
    public void defineFaces() {
        addFace(FaceType.FRONT, 4, 20, 4, 12);
        addFace(FaceType.RIGHT, 8, 20, 4, 12);
        addFace(FaceType.BACK, 12, 20, 4, 12);
        addFace(FaceType.LEFT, 0, 20, 4, 12);
        addFace(FaceType.TOP, 4, 16, 4, 4);
        addFace(FaceType.BOTTOM, 8, 16, 4, 4);
    }
}
