/*
 * Static helpers that copy string maps, make numeric request ids, render stack traces as text,
 * join strings and check arguments by throwing IllegalArgumentException; they share no state.
 */
package com.yy.yycloud.bs2.utility;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Utility {
    public static Map<String, String> copyMap(Map<String, String> map) {
        return map == null ? null : new HashMap<String, String>(map);
    }

    public static String generateRequestId() {
        // Removing the minus sign leaves digits only, so -42 and 42 both give "42".
        return String.valueOf(new Random().nextLong()).replace("-", "");
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        try {
            t.printStackTrace(pw);
            // The text is taken before the finally block closes the writer.
            return sw.toString();
        } finally {
            pw.close();
        }
    }

    public static String joinString(String delimiter, List<String> items) {
        if (items.isEmpty()) {
            return "";
        }
        String ret = "";
        // Each item is appended with a delimiter after it, so ["a","b"] with "," builds "a,b,"
        // before the cut yields "a,b".
        for (Iterator<String> i = items.iterator(); i.hasNext(); ret += i.next() + delimiter) {
        }
        // drop the trailing delimiter
        return ret.substring(0, ret.length() - delimiter.length());
    }

    public static void rejectEmptyValue(final Long value, String message) {
        // The value is unboxed here, so null throws NullPointerException.
        if (value == 0) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void rejectEmptyValue(final String value, String message) {
        if (value.length() == 0) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void rejectNull(Object obj, String message) {
        if (obj == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
