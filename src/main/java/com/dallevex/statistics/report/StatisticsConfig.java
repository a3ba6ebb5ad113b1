package com.dallevex.statistics.report;

/**
 * SDK settings. The endpoint the reports are posted to is a setting, pointed at this machine.
 */
public class StatisticsConfig {
    public static String DEFAULT_ENDPOINT = "http://127.0.0.1/statistics/report";

    private String endpoint = DEFAULT_ENDPOINT;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
