/*
 * Compiles one script from a Reader on a Rhino context entered for the running thread, then hands
 * the compiled script to ScriptManager to initialize. Context.enter binds the context to the
 * current thread, and the finally block exits it on every path, including the early return after a
 * failure. Any exception raised during setup, compilation or initialization is logged and kept in
 * the public error field instead of being thrown from run.
 */
package com.selbezo.pesdkb.mcpelauncher.async;

import android.util.Log;

import com.selbezo.pesdk.launcher.LauncherManager;
import com.selbezo.pesdk.security.SandboxClassShutter;
import com.selbezo.pesdkb.mcpelauncher.ScriptManager;
import com.selbezo.pesdkb.mcpelauncher.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.observe.ExceptionObserve;

public class ParseThread implements Runnable {
    /**
     * Stays null when compile and init finish without throwing; otherwise it holds the exception
     * that stopped loading.
     */
    public Exception error = null;
    private Reader in;
    private String sourceName;

    public ParseThread(Reader in, String sourceName, String codePath) {
        this.in = in;
        this.sourceName = sourceName;
    }

    @Override
    public void run() {
        Context context;
        boolean sucess = false;
        ByteArrayOutputStream bos = null;
        try {
            context = Context.enter();
            ScriptManager.setupContext(context);
            // The script manager echoes script exceptions in game, prefixed with "##", only when
            // the debugModeSwitch preference is on.
            if (Utils.getPrefs(0).getBoolean("debugModeSwitch", false)) {
                ScriptManager.setExceptionObserve(new ExceptionObserve() {
                    @Override
                    public void obtainMessage(String str) {
                        if (str != null) {
                            LauncherManager.getInstance().getLauncherExtend().showMsgInGame(
                                    LauncherManager.getInstance().getLauncherRuntime().getMcActivity(), "##" + str);
                        }
                    }
                });
            }
            // The shutter is installed before compileReader and initJustLoadedScript, so it
            // already governs the Java classes that script code can reach while it initializes.
            context.setClassShutter(new SandboxClassShutter());
            // Line numbering starts at 0, and no security domain is passed.
            Script script = context.compileReader(this.in, this.sourceName, 0, null);
            ScriptManager.initJustLoadedScript(context, script, this.sourceName);
        } catch (Exception e) {
            Log.d("Mc/Launcher", "[ParseThread] Fail to load js[" + this.sourceName + "] by reason : " + e.getMessage());
            e.printStackTrace();
            // The exception is stored before returning, and the finally block still runs
            // Context.exit.
            this.error = e;
            return;
        } finally {
            if (sucess) {
                try {
                    bos.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            Context.exit();
        }
    }
}
