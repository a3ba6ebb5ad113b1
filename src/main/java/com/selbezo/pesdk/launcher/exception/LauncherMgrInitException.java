package com.selbezo.pesdk.launcher.exception;

/**
 * The launcher manager could not set itself up (the plugin could not be read, decrypted or loaded).
 */
public class LauncherMgrInitException extends Exception {

    public LauncherMgrInitException(String message) {
        super(message);
    }
}
