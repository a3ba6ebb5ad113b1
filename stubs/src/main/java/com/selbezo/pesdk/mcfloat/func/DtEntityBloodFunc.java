// Stand-in for the launcher plug-in's creature health keeper inside the game (host program, not
// rebuilt): it keeps the highest health of the creatures the app spawned and records when the game
// is asked to save them with the world.
package com.selbezo.pesdk.mcfloat.func;

import com.selbezo.pesdkb.mcpelauncher.ScriptManager;

import java.util.HashMap;
import java.util.Map;

public class DtEntityBloodFunc {

    public static final Map<Long, Integer> maxHealth = new HashMap<Long, Integer>();

    public static void addNewEntity(long entity, int maxHp) {
        maxHealth.put(entity, maxHp);
    }

    public static void saveEntityToFile(boolean async) {
        ScriptManager.calls.add("saveEntityToFile(" + async + ")");
    }
}
