package com.selbezo.pesdk.archive.entity;

import com.selbezo.pesdk.archive.io.NBTTag;

/**
 * What the player may do: fly, be hurt, build at once (the "abilities" of the player in level.dat).
 */
public class PlayerAbilities {
    private boolean mayFly;
    private boolean flying;
    private boolean invulnerable;
    private boolean instabuild;

    public boolean isMayFly() {
        return mayFly;
    }

    public void setMayFly(boolean mayFly) {
        this.mayFly = mayFly;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInstabuild() {
        return instabuild;
    }

    /** The abilities the game gives in a mode: creative (1) flies, builds at once and is not hurt. */
    public void initForGameType(int gameType) {
        boolean creative = gameType == 1;
        mayFly = creative;
        instabuild = creative;
        invulnerable = creative;
        if (!creative) {
            flying = false;
        }
    }

    void readFrom(NBTTag compound) {
        mayFly = compound.number("mayfly", 0).intValue() != 0;
        flying = compound.number("flying", 0).intValue() != 0;
        invulnerable = compound.number("invulnerable", 0).intValue() != 0;
        instabuild = compound.number("instabuild", 0).intValue() != 0;
    }

    void writeTo(NBTTag compound) {
        compound.setNumber("mayfly", NBTTag.BYTE, mayFly ? 1 : 0);
        compound.setNumber("flying", NBTTag.BYTE, flying ? 1 : 0);
        compound.setNumber("invulnerable", NBTTag.BYTE, invulnerable ? 1 : 0);
        compound.setNumber("instabuild", NBTTag.BYTE, instabuild ? 1 : 0);
    }
}
