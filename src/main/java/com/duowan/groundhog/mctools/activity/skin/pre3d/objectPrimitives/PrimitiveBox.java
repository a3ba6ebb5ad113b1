package com.duowan.groundhog.mctools.activity.skin.pre3d.objectPrimitives;

/**
 * An untextured box; with no size it is a plain group that holds and moves its children.
 */
public class PrimitiveBox extends Box {
    public PrimitiveBox(float width, float height, float depth) {
        super(width, height, depth, null);
    }
}
