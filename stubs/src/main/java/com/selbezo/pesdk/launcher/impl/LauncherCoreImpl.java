// Stand-in for the core of the launcher plug-in that runs inside the game (host program, not
// rebuilt). LauncherManagerImpl finds this class on the class path and so takes the plug-in as
// loaded. start and stop are what the game's activity does with the app's runtime when it is
// created and destroyed: the runtime's set-up steps in the game's order, the chosen texture pack
// (the launcher's preferences "zz_texture_pack_enable" and "texturePack") and the enabled scripts.
package com.selbezo.pesdk.launcher.impl;

import android.app.Activity;

import com.selbezo.pesdk.launcher.LauncherEventDispatcher;
import com.selbezo.pesdk.launcher.LauncherExtend;
import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.LauncherRuntime;
import com.selbezo.pesdk.mcfloat.func.DtContextHelper;
import com.selbezo.pesdk.mcfloat.func.ScriptManagerEx;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.pesdkb.mcpelauncher.ScriptManager;
import com.selbezo.pesdkb.mcpelauncher.ZipTexturePack;

import java.io.File;

public class LauncherCoreImpl {

    /** The game's activity is being created. */
    public static void start(Activity gameActivity) {
        LauncherManager manager = LauncherManager.getInstance();
        LauncherRuntimeImpl runtime = (LauncherRuntimeImpl) manager.getLauncherRuntime();
        ScriptManager.reset();
        ScriptManagerEx.initInternalScripts();
        runtime.init(gameActivity);
        runtime.onGameActivityCreating(gameActivity);
        if (LauncherUtil.getPrefs(0).getBoolean("zz_texture_pack_enable", false)) {
            String path = LauncherUtil.getPrefs(1).getString("texturePack", "");
            try {
                if (path.length() > 0 && new File(path).isFile()) {
                    runtime.getTextureOverrides().add(new ZipTexturePack(new File(path)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        runtime.loadDwNativeModuleFully();
        runtime.initScriptManager();
        runtime.initAtlasMeta();
        runtime.onGameActivityCreated(gameActivity);
        LauncherEventDispatcher.getInstance().startGame();
    }

    /** The player has entered a world (its folder name). */
    public static void enterWorld(String worldDir) {
        DtContextHelper.enterMap(worldDir);
        ScriptManager.newLevel(false);
        LauncherEventDispatcher.getInstance().loadMap(worldDir);
    }

    /** The game's activity is destroyed. */
    public static void stop(Activity gameActivity) {
        LauncherRuntime runtime = LauncherManager.getInstance().getLauncherRuntime();
        ScriptManager.leaveGame();
        runtime.onDestory();
        LauncherExtend extend = LauncherManager.getInstance().getLauncherExtend();
        if (extend != null) {
            extend.afterDestroyActivity(gameActivity);
        }
    }
}
