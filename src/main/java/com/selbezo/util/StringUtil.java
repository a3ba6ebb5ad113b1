package com.selbezo.util;

import java.util.List;

/**
 * The string helpers under the names most callers use; the work is StringUtils'.
 */
public class StringUtil {

    /** True for null, "" and text of blanks only. */
    public static boolean isBlank(String s) {
        return StringUtils.isNull(s);
    }

    /** True for null and "" only; "  " is not empty. */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String nullToEmpty(String s) {
        return StringUtils.ensureNotNull(s);
    }

    /** The number in s, or def when s is blank or no whole number. */
    public static Long parseLongOrDefault(String s, Long def) {
        return StringUtils.toLongSafe(s, def);
    }

    public static Long parseLong(String s, Long def) {
        return StringUtils.toLongSafe(s, def);
    }

    public static Integer parseIntOrDefault(String s, Integer def) {
        return StringUtils.toIntegerSafe(s, def);
    }

    /** True when the whole name is made of letters, digits, CJK and . ！ ， ： _ only. */
    public static boolean fullMatch(String s) {
        return StringUtils.onlyContainsCharacters(s);
    }

    /** True when s holds one of the special characters $ , ' % & _ * + - ? = ! : | / ( ) { }. */
    public static boolean containsMatch(String s) {
        return StringUtils.isSpecialCharacters(s);
    }

    /** The width of s in half-width columns: CJK and full-width characters count 2. */
    public static int getDisplayWidth(String s) {
        return StringUtils.calculateStringLength(s);
    }

    public static String urlEncode(String s) {
        return StringUtils.toUrlEncode(s);
    }

    /** The operator's IPs configured for the domain of url (empty when none). */
    public static List<String> getDomainIps(String url) {
        return StringUtils.getOperatorIps(url);
    }

    /** "刚刚", "5分钟前", "3天前", ... for a time in ms or "yyyy-MM-dd HH:mm:ss". */
    public static String formatTimeAgo(String time) {
        return StringUtils.getCustomTime(time);
    }

    public static String formatTime(String time) {
        return StringUtils.getCustomTime(time);
    }
}
