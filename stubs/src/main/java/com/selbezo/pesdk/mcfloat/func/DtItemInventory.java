// Stand-in for the launcher plug-in's item adder inside the game (host program, not rebuilt): the
// game takes the asked items (type 0) or creatures (type 1) and puts them into the recorded game of
// the ScriptManager stand-in, logging each in ScriptManager.calls.
package com.selbezo.pesdk.mcfloat.func;

import com.selbezo.pesdkb.mcpelauncher.ScriptManager;
import com.selbezo.pesdkd.mcpelauncher.ScriptManagerD;

public class DtItemInventory {

    public static int added = 0;

    public static void init() {
        added = 0;
    }

    public static boolean addItemNode(int type, int id, int count, int damage, int times) {
        ScriptManager.calls.add("addItemNode(" + type + "," + id + "," + count + "," + damage + ")");
        if (type == 1) {
            for (int i = 0; i < count; i++) {
                ScriptManagerD.nativeSpawnEntityWithProperties(ScriptManager.playerPos[0], ScriptManager.playerPos[1],
                        ScriptManager.playerPos[2], id, null, null, 10, null, null, 0, 0, 0);
            }
        } else {
            for (int i = 0; i < times; i++) {
                ScriptManagerD.nativeAddItemInventory(id, count, damage, null);
            }
        }
        added++;
        return true;
    }
}
