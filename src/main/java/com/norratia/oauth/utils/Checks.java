/*
 * Guards arguments by throwing IllegalArgumentException with the caller's message; checkNotEmpty
 * also rejects null and strings of only whitespace, such as "  ".
 */
package com.norratia.oauth.utils;

/** Argument checks of the sign-in code. */
public final class Checks {
    public static void checkNotNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkNotEmpty(String string, String message) {
        if (string == null || string.trim().length() == 0) {
            throw new IllegalArgumentException(message);
        }
    }
}
