/*
 * Holds the world time fixed. Enabling stores the current time, and while enabled mobTick writes
 * it back periodically. Disabling sets gameTime to -1, which stops the writes.
 */
package com.selbezo.pesdk.launcher.script.impl;

import com.selbezo.pesdk.launcher.script.ScriptTemplateSupport;
import com.selbezo.pesdkb.mcpelauncher.ScriptManager;

/**
 * 时间锁
 */
public class TimeLockScript extends ScriptTemplateSupport {
    public static final String SCRIPT_NAME = "TimeLockScript";
    private long gameTime = -1;
    private static final short RECYCLE_COUNT = 20;
    private short delay = RECYCLE_COUNT;

    @Override
    public void init() {
        super.init();
        // Set directly rather than through setEnabled, so gameTime stays -1 until the lock is
        // turned on.
        enabled = false;
    }

    @Override
    public String getName() {
        return SCRIPT_NAME;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            //打开时间锁时保存时间
            gameTime = ScriptManager.nativeGetTime();
        } else {
            gameTime = -1;
        }
    }

    @Override
    public void mobTick() {
        if (enabled && gameTime >= 0) {
            // Counts 20 ticks down and writes on the next one, so the time is reset once every 21
            // ticks; delay is not reset when the lock is toggled.
            if (delay > 0) {
                delay--;
            } else {
                ScriptManager.nativeSetTime(gameTime);
                delay = RECYCLE_COUNT;
            }
        }
    }
}
