/*
 * Describes the left-arm armor overlay as six rectangles of the skin texture, one per face. When
 * alternateLayout is set, the front, back, top and bottom faces are three texels wide instead of
 * four, which shifts the later faces left. Marking the part inflated makes drawing grow each face
 * past the arm beneath.
 */
package com.duowan.groundhog.mctools.activity.skin.lib;

public class ArmorArmLeftPart extends BodyPart {
    public ArmorArmLeftPart() {
        super(BodyPartType.ARMOR_ARM_LEFT, false);
    }

    public ArmorArmLeftPart(boolean isAlt) {
        super(BodyPartType.ARMOR_ARM_LEFT, false, isAlt);
    }

    @Override
    public void defineFaces() {
        // alternateLayout is already assigned here because the three-argument BodyPart constructor
        // sets it before calling defineFaces.
        if (alternateLayout) {
            addFace(FaceType.FRONT, 52, 52, 3, 12);
            addFace(FaceType.RIGHT, 55, 52, 4, 12);
            addFace(FaceType.BACK, 59, 52, 3, 12);
            addFace(FaceType.LEFT, 48, 52, 4, 12);
            addFace(FaceType.TOP, 52, 48, 3, 4);
            addFace(FaceType.BOTTOM, 55, 48, 3, 4);
        } else {
            addFace(FaceType.FRONT, 52, 52, 4, 12);
            addFace(FaceType.RIGHT, 56, 52, 4, 12);
            addFace(FaceType.BACK, 60, 52, 4, 12);
            addFace(FaceType.LEFT, 48, 52, 4, 12);
            addFace(FaceType.TOP, 52, 48, 4, 4);
            addFace(FaceType.BOTTOM, 56, 48, 4, 4);
        }

        setInflated(true);
    }
}
