package com.duowan.groundhog.mctools.activity.skin.lib;

/**
 * The head: the 8x8x8 block at (0,0) of the skin image.
 */
public class HeadPart extends BodyPart {
    /** A null flag counts as false; true means a skin 32 pixels tall (v is then divided by 32). */
    public HeadPart(Boolean slimArms) {
        super(BodyPartType.HEAD, slimArms != null && slimArms);
    }

    @Override
    public void defineFaces() {
        addFace(FaceType.FRONT, 8, 8, 8, 8);
        addFace(FaceType.RIGHT, 16, 8, 8, 8);
        addFace(FaceType.BACK, 24, 8, 8, 8);
        addFace(FaceType.LEFT, 0, 8, 8, 8);
        addFace(FaceType.TOP, 8, 0, 8, 8);
        addFace(FaceType.BOTTOM, 16, 0, 8, 8);
    }
}
