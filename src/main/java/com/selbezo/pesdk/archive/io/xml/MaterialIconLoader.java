package com.selbezo.pesdk.archive.io.xml;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.duowan.groundhog.mctools.R;
import com.selbezo.pesdk.archive.material.Material;
import com.selbezo.pesdk.archive.material.MaterialKey;
import com.selbezo.pesdk.archive.material.icon.MaterialIcon;

/**
 * Gives each loaded item its picture. The game's item pictures are not part of this build, so every
 * item gets the one placeholder picture (R.drawable.item_icon_default).
 */
public class MaterialIconLoader implements Runnable {

    private final Context context;

    public MaterialIconLoader(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.item_icon_default);
        if (bitmap == null) {
            return;
        }
        MaterialIcon icon = new MaterialIcon(bitmap);
        for (Material m : Material.materialMap.values()) {
            MaterialIcon.icons.put(new MaterialKey(m.getId(), m.getDamage()), icon);
        }
    }
}
