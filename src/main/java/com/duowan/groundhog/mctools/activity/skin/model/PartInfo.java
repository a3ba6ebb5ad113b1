package com.duowan.groundhog.mctools.activity.skin.model;

import java.util.List;

/**
 * One cube of a bone in a skin geometry: its corner (origin, x y z), its size (w h d), where its
 * texture starts on the image (uv, u v) and how far it is grown on each side (inflate).
 */
public class PartInfo {
    public List<Float> origin;
    public List<Integer> size;
    public List<Integer> uv;
    public float inflate;
}
