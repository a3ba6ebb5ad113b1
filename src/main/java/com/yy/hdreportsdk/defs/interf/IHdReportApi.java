/*
 * The contract of a per-app reporter: read or replace its settings, and submit one named report.
 */
package com.yy.hdreportsdk.defs.interf;

import com.yy.hdreportsdk.defs.StatisConfig;
import com.yy.hdreportsdk.defs.StatisContent;

public interface IHdReportApi {
    StatisConfig getStatisConfig();

    void init(StatisConfig config);

    void report(String act, StatisContent content);
}
