package com.duowan.groundhog.mctools.activity.skin.lib;

/**
 * A part that lists its faces' texture regions (BodyPart calls it from its constructors).
 */
public interface FaceDefiner {
    void defineFaces();
}
