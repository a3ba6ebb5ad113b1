// Stand-in for the function switches of the launcher plug-in inside the game (host program, not
// rebuilt): records what the app switched (ScriptManager.calls).
package com.selbezo.pesdkd;

import com.selbezo.pesdkb.mcpelauncher.ScriptManager;

public class McFuncManager {

    public static boolean sprintRun = false;

    public static void setSprintRun(boolean enabled) {
        ScriptManager.calls.add("setSprintRun(" + enabled + ")");
        sprintRun = enabled;
    }
}
