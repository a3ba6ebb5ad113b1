package com.yy.hdreportsdk.defs;

/**
 * Report settings: where reports go (a setting, pointed at this machine) and whether they wait
 * for a timer or go at once.
 */
public class StatisConfig {
    private String reportUrl = "http://127.0.0.1/hdreport";
    private boolean openReportTimer = true;

    public String getReportUrl() {
        return reportUrl;
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    public boolean isOpenReportTimer() {
        return openReportTimer;
    }

    public void setOpenReportTimer(boolean open) {
        this.openReportTimer = open;
    }
}
