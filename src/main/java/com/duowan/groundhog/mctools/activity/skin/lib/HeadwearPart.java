/*
 * Hat layer over the head. Its six 8x8 faces come from the skin image's region x 32..63, y 0..15,
 * and the part is marked inflated.
 */
package com.duowan.groundhog.mctools.activity.skin.lib;

/**
 * The hat layer over the head: the 8x8x8 block at (32,0), drawn inflated.
 */
public class HeadwearPart extends BodyPart {
    public HeadwearPart() {
        super(BodyPartType.HELMET);
    }

    public HeadwearPart(boolean slimArms) {
        super(BodyPartType.HELMET, slimArms);
    }

    @Override
    public void defineFaces() {
        // Sides run left, front, right, back across x 32..63 at y 8. The top and bottom sit above
        // the front and right at y 0.
        addFace(FaceType.FRONT, 40, 8, 8, 8);
        addFace(FaceType.RIGHT, 48, 8, 8, 8);
        addFace(FaceType.BACK, 56, 8, 8, 8);
        addFace(FaceType.LEFT, 32, 8, 8, 8);
        addFace(FaceType.TOP, 40, 0, 8, 8);
        addFace(FaceType.BOTTOM, 48, 0, 8, 8);
        setInflated(true);
    }
}
