package com.selbezo.pesdk.mcfloat.func;

import com.selbezo.pesdk.mcfloat.util.LauncherUtil;

/**
 * Values the float window keeps for one world (its folder name), e.g. the place of the last death.
 */
public class DtLocalStore {

    private static String prefKey(String worldDir, String key) {
        return "mcfloat_" + worldDir + "_" + key;
    }

    /** null when nothing is kept under the key */
    public static String getKeyVar(String worldDir, String key) {
        return LauncherUtil.getPrefs(0).getString(prefKey(worldDir, key), null);
    }

    public static void setKeyVar(String worldDir, String key, String value) {
        LauncherUtil.getPrefs(0).edit().putString(prefKey(worldDir, key), value).apply();
    }
}
