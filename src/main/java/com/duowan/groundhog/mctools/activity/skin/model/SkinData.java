package com.duowan.groundhog.mctools.activity.skin.model;

import java.util.List;
import java.util.Map;

/**
 * A model of a skin geometry file: its name and its bones, in order and by name.
 */
public class SkinData {
    public String geometryName;
    public List<SkinInfo> bones;
    public Map<String, SkinInfo> boneMap;
}
