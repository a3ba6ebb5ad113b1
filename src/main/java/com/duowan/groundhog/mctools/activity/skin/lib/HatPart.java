package com.duowan.groundhog.mctools.activity.skin.lib;

/**
 * The body (torso): the 8x12x4 block at (16,16) of the skin image.
 */
public class HatPart extends BodyPart {
    /** A null flag counts as false; true means a skin 32 pixels tall (v is then divided by 32). */
    public HatPart(Boolean slimArms) {
        super(BodyPartType.BODY, slimArms != null && slimArms);
    }

    @Override
    public void defineFaces() {
        addFace(FaceType.FRONT, 20, 20, 8, 12);
        addFace(FaceType.RIGHT, 28, 20, 4, 12);
        addFace(FaceType.BACK, 32, 20, 8, 12);
        addFace(FaceType.LEFT, 16, 20, 4, 12);
        addFace(FaceType.TOP, 20, 16, 8, 4);
        addFace(FaceType.BOTTOM, 28, 16, 8, 4);
    }
}
