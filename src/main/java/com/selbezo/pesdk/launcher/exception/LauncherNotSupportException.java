package com.selbezo.pesdk.launcher.exception;

/**
 * The installed game version or the launcher library does not support the asked function.
 */
public class LauncherNotSupportException extends RuntimeException {

    public LauncherNotSupportException(String message) {
        super(message);
    }
}
