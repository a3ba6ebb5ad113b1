package com.selbezo.pesdk.security;

/**
 * The Java classes that scripts may not reach (by name prefix): running programs, reflection, class
 * loading and the sandbox itself.
 */
public class SandboxConstants {
    public static final String[] blackoutNames = {
            "java.lang.Runtime",
            "java.lang.ProcessBuilder",
            "java.lang.reflect.",
            "java.lang.ClassLoader",
            "dalvik.system.",
            "com.selbezo.pesdk.security.",
    };
}
