package com.selbezo.app.util;

import android.os.Environment;

import java.io.File;

/**
 * The game's shared pack folders on the device: where the add-ons' behaviour packs and resource
 * packs are installed before they are applied to a world.
 */
public class AppConstants {
    public static final String BEHAVIOR_PACKS_DIR =
            new File(Environment.getExternalStorageDirectory(), "games/com.mojang/behavior_packs").getAbsolutePath();
    public static final String RESOURCE_PACKS_DIR =
            new File(Environment.getExternalStorageDirectory(), "games/com.mojang/resource_packs").getAbsolutePath();
}
