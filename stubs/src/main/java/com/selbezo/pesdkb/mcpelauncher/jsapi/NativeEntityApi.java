// Stand-in for the game's entity API (host program, not rebuilt): the entities of the recorded game
// of the ScriptManager stand-in.
package com.selbezo.pesdkb.mcpelauncher.jsapi;

import com.selbezo.pesdkb.mcpelauncher.ScriptManager;

public class NativeEntityApi {

    public static long[] getAll() {
        long[] ids = new long[ScriptManager.entityTypes.size()];
        int i = 0;
        for (Long id : ScriptManager.entityTypes.keySet()) {
            ids[i++] = id;
        }
        return ids;
    }
}
