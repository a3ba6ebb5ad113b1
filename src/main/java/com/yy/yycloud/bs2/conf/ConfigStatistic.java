package com.yy.yycloud.bs2.conf;

/** Whether the SDK reports its stats. */
public class ConfigStatistic {
    private static volatile boolean reportOn = true;

    public static boolean isReportOn() {
        return reportOn;
    }

    public static void setReportOn(boolean on) {
        reportOn = on;
    }
}
