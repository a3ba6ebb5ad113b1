/*
 * Runs a set of always-on helper hooks: it records the player's death position and can cancel
 * explosions. It also hands item use, block breaking and tick events to the building helpers,
 * according to static flags in DtBuilding. The explosion flag is static, is set from outside and
 * is reset whenever a new level starts. None of these hooks check enabled, though init turns it
 * on.
 */
package com.selbezo.pesdk.launcher.script.impl;

import android.util.Log;

import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.launcher.script.ScriptTemplateSupport;
import com.selbezo.pesdk.mcfloat.func.DtBuilding;
import com.selbezo.pesdk.mcfloat.func.DtBuildingFunc;
import com.selbezo.pesdkb.mcpelauncher.ScriptManager;

/**
 * 脚本提供的基础功能
 */
public class McFloatFuncScript extends ScriptTemplateSupport {
    public static final String SCRIPT_NAME = "McFloatFuncScript";
    /** 不允许爆炸 */
    public static boolean enableExplodeForbidden = false;

    @Override
    public String getName() {
        return SCRIPT_NAME;
    }

    @Override
    public void init() {
        super.init();
        // Forced on at init, so the script runs without being toggled.
        enabled = true;
    }

    @Override
    public void deathHook(int murder, int murdered) {
        long playerId = ScriptManager.nativeGetPlayerEnt();
        // Only the local player's death triggers the save; other mobs dying are ignored.
        if (murdered == playerId) {
            LauncherManager.getInstance().getLauncherRuntime().saveDeathPosition();
        }
    }

    @Override
    public void deathHook(long murder, long murdered) {
        long playerId = ScriptManager.nativeGetPlayerEnt();
        if (murdered == playerId) {
            LauncherManager.getInstance().getLauncherRuntime().saveDeathPosition();
        }
    }

    @Override
    public void newLevel(boolean isClientSide) {
        //进入新世界时将不允许爆炸置回false
        enableExplodeForbidden = false;
    }

    @Override
    public void explodeHook(long something, float x, float y, float z, float power, boolean onFire) {
        if (enableExplodeForbidden) {
            // Cancels the game's default handling of this explosion.
            ScriptManager.nativePreventDefault();
        }
    }

    @Override
    public void useItem(int x, int y, int z, int itemId, int blockId, int side, int itemDamage, int blockDamage) {
        // The music-box path takes precedence: with allowMusic set and item id 25, the building
        // branch is skipped even if building is allowed.
        if(DtBuilding.allowMusic && itemId == 25){
            Log.d("Mc/Launcher","[McFloatFuncScript] [useItem] enter building music box");
            DtBuildingFunc.buildMusicBox(x,y,z,itemId,blockId,side);
        }
        else if (DtBuilding.allowBuilding) {
            Log.d("Mc/Launcher","[McFloatFuncScript] [useItem] enter building, buildType=" + DtBuilding.buildType);
            // Items rejected by isAllowedItem build nothing; buildType values other than 1, 2 or 3
            // also fall through with no action.
            if(DtBuildingFunc.isAllowedItem(itemId)){
                if (DtBuilding.buildType == 1) {
                    DtBuildingFunc.buildLine(x, y, z, itemId, blockId, side, itemDamage);
                } else if (DtBuilding.buildType == 2) {
                    DtBuildingFunc.buildCuboid(x, y, z, itemId, blockId, side, itemDamage);
                } else if (DtBuilding.buildType == 3) {
                    DtBuildingFunc.buildBall(x, y, z, itemId, blockId, side, itemDamage);
                }
            }
        }
    }

    @Override
    public void destroyBlock(int x, int y, int z, int side) {
        if (DtBuilding.allowBuilding) {
            Log.d("Mc/Launcher","[McFloatFuncScript] [destroyBlock] enter building, buildType=" + DtBuilding.buildType);
            // Line destruction runs only while lineDestroy is non-zero.
            if (DtBuilding.lineDestroy != 0) {
                DtBuildingFunc.destroyLine(x, y, z, side);
            }
        }
    }

    @Override
    public void mobTick() {
        if (DtBuilding.requestRevokeBuildingOnce) {
            //撤销建筑
            DtBuilding.requestRevokeBuildingOnce = false;
            DtBuildingFunc.revokeBuilding();
        }
    }
}
