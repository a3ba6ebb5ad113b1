/*
 * Speeds up the player's horizontal movement. After a 40-tick delay it samples the player's x and
 * z, waits, then pushes the player by 1.5 times the distance covered since the sample, and
 * repeats. setEnabled calls reset first, so each toggle restarts both the delay and the cycle.
 */
package com.selbezo.pesdk.launcher.script.impl;

import com.selbezo.pesdk.launcher.script.ScriptTemplateSupport;
import com.selbezo.pesdkb.mcpelauncher.ScriptManager;

/**
 * 冲刺
 */
public class SprintRunScript extends ScriptTemplateSupport {
    public static final String SCRIPT_NAME = "SprintRunScript";
    private boolean die = false;
    private int delay = 40;
    //位移周期计数,到4时按位移量推进玩家
    private int pyramid = 1;
    private float x = 0.0F;
    private float xz = 0.0F;
    private float z = 0.0F;
    private float zz = 0.0F;
    private static final int DELAY_TIME = 40;

    @Override
    public void init() {
        super.init();
    }

    @Override
    public String getName() {
        return SCRIPT_NAME;
    }

    @Override
    public void deathHook(int murder, int murdered) {
        long playerId = ScriptManager.nativeGetPlayerEnt();
        if (murdered == playerId) {
            die = true;
        }
    }

    @Override
    public void deathHook(long murder, long murdered) {
        long playerId = ScriptManager.nativeGetPlayerEnt();
        if (murdered == playerId) {
            die = true;
        }
    }

    @Override
    public void mobTick() {
        if (!enabled) {
            return;
        }
        if(delay>0) {
            delay--;
            return;
        }
        // Trace: with pyramid at 1 the position is recorded and the tick ends with pyramid at 3;
        // the next tick moves it to 4; at 4 the push is applied and it drops to 1. A push
        // therefore happens every third tick, using the movement over two ticks.
        if(pyramid==1){
            xz = ScriptManager.nativeGetPlayerLoc(0);
            zz = ScriptManager.nativeGetPlayerLoc(2);
            pyramid++;
        }
        else if(pyramid==4) {
            pyramid = 1;
            x = ScriptManager.nativeGetPlayerLoc(0) - xz;
            z = ScriptManager.nativeGetPlayerLoc(2) - zz;
            // Moving 0.4 on x over those two ticks gives a push of 0.6; y is never changed.
            x = (float)(x * 1.5);
            z = (float)(z * 1.5);
            long playerId = ScriptManager.nativeGetPlayerEnt();
            ScriptManager.nativeSetPositionRelative(playerId,x,0,z);
            x = 0;
            z = 0;
        }
        // After a push pyramid is 1 here, so the next tick samples again.
        if(pyramid != 1) {
            pyramid++;
        }
    }

    @Override
    public void reset() {
        delay = DELAY_TIME;
        pyramid = 1;
    }

    @Override
    public void setEnabled(boolean enabled) {
        reset();
        super.setEnabled(enabled);
    }
}
