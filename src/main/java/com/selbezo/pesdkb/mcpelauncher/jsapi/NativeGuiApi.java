/*
 * Gives scripts the screen height and width as static functions of the Gui object; as written,
 * both return 0.
 */
package com.selbezo.pesdkb.mcpelauncher.jsapi;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class NativeGuiApi extends ScriptableObject {
    private static final long serialVersionUID = 167200458836112706L;
    @JSStaticFunction
    public static int getScreenHeight(){
        return 0;
    }
    @JSStaticFunction
    public static int getScreenWidth(){
        return 0;
    }

    @Override
    public String getClassName() {
        return "Gui";
    }

}
