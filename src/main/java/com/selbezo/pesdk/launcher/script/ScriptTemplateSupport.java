package com.selbezo.pesdk.launcher.script;

/**
 * Base of the app's internal scripts: the game's hooks, all empty here, and the on/off switch. A
 * script answers to its name (getName) when it is switched on or off.
 */
public abstract class ScriptTemplateSupport {

    protected boolean enabled = false;

    public void init() {
        reset();
    }

    public abstract String getName();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void reset() {
    }

    public void mobTick() {
    }

    public void attackHook(long attacker, long victim) {
    }

    public void deathHook(int murder, int murdered) {
    }

    public void deathHook(long murder, long murdered) {
    }

    public void useItem(int x, int y, int z, int itemId, int blockId, int side, int itemDamage, int blockDamage) {
    }

    public void destroyBlock(int x, int y, int z, int side) {
    }

    public void explodeHook(long entity, float x, float y, float z, float power, boolean onFire) {
    }

    public void newLevel(boolean isClientSide) {
    }

    public void leaveGame() {
    }
}
