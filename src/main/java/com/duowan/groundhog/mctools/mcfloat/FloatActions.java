package com.duowan.groundhog.mctools.mcfloat;

/**
 * What the float window is told about the game.
 */
public class FloatActions {

    /** The player's game mode (survival, creative) has changed. */
    public interface ModeCallback {
        void onModeChanged();
    }
}
