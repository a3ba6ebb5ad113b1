package com.selbezo.model.entity;

public class StringUtils {
    /**
     * True for null, empty or whitespace-only text, e.g. "  ".
     */
    public static boolean isNull(String temp) {
        return temp == null || temp.trim().length() == 0;
    }
}
