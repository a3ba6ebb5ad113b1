package com.selbezo.pesdk.archive.material.icon;

import android.graphics.Bitmap;

import com.selbezo.pesdk.archive.material.MaterialKey;

import java.util.HashMap;
import java.util.Map;

/**
 * The picture of an item, by the item's key (id and damage); MaterialIconLoader fills the map.
 */
public class MaterialIcon {

    public static Map<MaterialKey, MaterialIcon> icons = new HashMap<MaterialKey, MaterialIcon>();

    public Bitmap bitmap;

    public MaterialIcon(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
