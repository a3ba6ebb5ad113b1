// Stand-in for the game-side context of the launcher plug-in (host program, not rebuilt): which
// world the game has entered (folder name, player id) and how far (enter-map flag: 0 none, 1
// loading, 2 entered). The game sets it; enterMap is what it calls when a world is entered.
package com.selbezo.pesdk.mcfloat.func;

import android.app.Activity;

import com.selbezo.pesdkb.mcpelauncher.ScriptManager;

public class DtContextHelper {

    public static class LevelContext {
        public long playerId = -1;
    }

    public static LevelContext levelContext = new LevelContext();
    private static int enterMapFlag = 0;
    private static String gameWorldDir = null;
    private static Activity mcActivity;

    public static void initMcFloat(Activity activity) {
        mcActivity = activity;
        enterMapFlag = 0;
        gameWorldDir = null;
        levelContext = new LevelContext();
    }

    public static void enterMap(String worldDir) {
        gameWorldDir = worldDir;
        levelContext.playerId = ScriptManager.nativeGetPlayerEnt();
        enterMapFlag = 2;
    }

    public static int getEnterMapFlag() {
        return enterMapFlag;
    }

    public static String getGameWorldDir() {
        return gameWorldDir;
    }
}
