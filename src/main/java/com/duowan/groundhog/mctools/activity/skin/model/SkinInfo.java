/*
 * Plain data holder for one skin's name, preview and file paths, coordinate lists and parts; the
 * constructor sets the three Boolean flags to false instead of leaving them null.
 */
package com.duowan.groundhog.mctools.activity.skin.model;

import java.util.List;

public class SkinInfo {
    public String name;
    public String previewPath;
    public Boolean isSlim;
    public Boolean isHd;
    public Boolean isCustom;
    public List<Float> extraCoords;
    public List<Float> uvCoords;
    public List<PartInfo> parts;
    public String skinFile;

    public SkinInfo() {
        isSlim = false;
        isHd = false;
        isCustom = false;
    }
}
