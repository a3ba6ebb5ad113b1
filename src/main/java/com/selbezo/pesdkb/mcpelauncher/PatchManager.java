package com.selbezo.pesdkb.mcpelauncher;

/**
 * Helpers for the lists of names the launcher keeps in its preferences.
 */
public class PatchManager {

    public static final String[] blankArray = new String[0];

    public static String join(String[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }
}
