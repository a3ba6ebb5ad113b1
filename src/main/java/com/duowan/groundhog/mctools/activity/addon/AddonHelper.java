package com.duowan.groundhog.mctools.activity.addon;

import android.content.Context;

import com.selbezo.pesdk.util.McInstallInfoUtil;

/**
 * Hands out the add-on manager that fits the installed game: from 1.0.4 on the packs carry the
 * newer manifest (manifest.json with a uuid and a version array), which PackAddonManager reads.
 */
public class AddonHelper {

    public static AddonManager getManager(Context context) {
        if (McInstallInfoUtil.isNewerThan_1_0_4_0()) {
            return new PackAddonManager(context);
        }
        return new AddonManager2(context);
    }
}
