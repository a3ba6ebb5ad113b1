/*
 * Describes the right-arm armor overlay as six rectangles of the skin texture, one per face. When
 * alternateLayout is set, the front, back, top and bottom faces are three texels wide instead of
 * four, which shifts the later faces left. Marking the part inflated makes drawing grow each face
 * past the arm beneath.
 */
package com.duowan.groundhog.mctools.activity.skin.lib;

public class ArmorArmRightPart extends BodyPart {
    public ArmorArmRightPart() {
        super(BodyPartType.ARMOR_ARM_RIGHT, false);
    }

    public ArmorArmRightPart(boolean isAlt) {
        super(BodyPartType.ARMOR_ARM_RIGHT, false, isAlt);
    }

    @Override
    public void defineFaces() {
        // The two-argument constructor leaves alternateLayout false, so that path always takes the
        // four-texel rectangles below.
        if (alternateLayout) {
            addFace(FaceType.FRONT, 44, 36, 3, 12);
            addFace(FaceType.RIGHT, 47, 36, 4, 12);
            addFace(FaceType.BACK, 51, 36, 3, 12);
            addFace(FaceType.LEFT, 40, 36, 4, 12);
            addFace(FaceType.TOP, 44, 32, 3, 4);
            addFace(FaceType.BOTTOM, 47, 32, 3, 4);
        } else {
            addFace(FaceType.FRONT, 44, 36, 4, 12);
            addFace(FaceType.RIGHT, 48, 36, 4, 12);
            addFace(FaceType.BACK, 52, 36, 4, 12);
            addFace(FaceType.LEFT, 40, 36, 4, 12);
            addFace(FaceType.TOP, 44, 32, 4, 4);
            addFace(FaceType.BOTTOM, 48, 32, 4, 4);
        }

        setInflated(true);
    }
}
