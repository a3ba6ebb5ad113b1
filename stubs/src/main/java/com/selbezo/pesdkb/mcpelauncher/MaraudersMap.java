// Stand-in for the patcher of the game's native library (host program, not rebuilt): records that
// patching was asked for, with the library's length.
package com.selbezo.pesdkb.mcpelauncher;

import android.app.Activity;

public class MaraudersMap {

    public static boolean initPatching(Activity context, long minecraftLibLength) {
        ScriptManager.calls.add("initPatching(" + minecraftLibLength + ")");
        return true;
    }
}
