package com.dallevex.statistics.core;

import com.dallevex.statistics.report.StatisticsConfig;

/** The settings of StatisticsSdk, as LiveStaticsicsSdk names them (the same as StatisticsConfig). */
public class StatisticsOption extends StatisticsConfig {
}
