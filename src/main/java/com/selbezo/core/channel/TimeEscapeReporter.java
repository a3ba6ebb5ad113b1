/*
 * Sorts an elapsed time in milliseconds into coarse second ranges and reports the range as the
 * "timeEscape" attribute of a statistics event. reportEvent has an empty body.
 */
package com.selbezo.core.channel;

import android.content.Context;

import com.selbezo.util.StatisticsUtil;

/**
 * 分段统计耗时时间上报
 * 
 */
public class TimeEscapeReporter {

    public static void reportEvent(Context context, String event) {
    }

    public static void reportTimeEscape(Context context, String event, long timeEscaped) {
        // Times of 2000 ms or less are dropped, so only slow runs are reported; for example, 3500
        // passes this check and falls into "(3, 4]s".
        if (timeEscaped <= 2000) {
            return;
        }

        try {
            String escapeSection = null;

            if (timeEscaped > 2000 && timeEscaped <= 3000) {
                escapeSection = "(2, 3]s";
            } else if (timeEscaped > 3000 && timeEscaped <= 4000) {
                escapeSection = "(3, 4]s";
            } else if (timeEscaped > 4000 && timeEscaped <= 5000) {
                escapeSection = "(4, 5]s";
            } else if (timeEscaped > 5000) {
                escapeSection = "(5, endless)s";
            } else {
                return;
            }

            // Any exception thrown while reporting is caught and printed, so it does not reach the
            // caller.
            StatisticsUtil.onEvent(context, event, "timeEscape", escapeSection);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
