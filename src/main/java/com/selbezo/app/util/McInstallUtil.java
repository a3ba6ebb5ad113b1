package com.selbezo.app.util;

import android.content.Context;

import com.selbezo.pesdk.util.McInstallInfoUtil;

/**
 * Written by the game part (core's package; its one caller is switchversion's DownloadGameView).
 */
public class McInstallUtil {

    /**
     * Whether a game package the app downloaded can be installed over the installed game: only
     * when the installed one came in the same way (its installer is this app); a game from a
     * store may be signed otherwise, and Android refuses to replace it.
     */
    public static boolean canInstallOver(Context context) {
        try {
            String installer = context.getPackageManager().getInstallerPackageName(McInstallInfoUtil.MC_PACKAGE);
            return context.getPackageName().equals(installer);
        } catch (Exception e) {
            return false;
        }
    }
}
