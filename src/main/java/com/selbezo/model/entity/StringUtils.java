package com.selbezo.model.entity;

public class StringUtils {
    /**
     * True for null, empty or whitespace-only text, e.g. "  ".
     */
    public static boolean isNull(String temp) {
        return temp == null || temp.trim().length() == 0;
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String temp) {
        return temp == null || temp.length() == 0;
    }

    public static boolean isNullOrEmpty(String temp) {
        return isEmpty(temp);
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String temp) {
        return isNull(temp);
    }
}
