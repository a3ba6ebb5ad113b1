package com.dallevex.statistics.core;

import com.dallevex.statistics.report.ReportParams;

/** The fields of one report, as LiveStaticsicsSdk names them (the same as ReportParams). */
public class StatisticsContent extends ReportParams {
    public String put(String key, int value) {
        return putInt(key, value);
    }
}
