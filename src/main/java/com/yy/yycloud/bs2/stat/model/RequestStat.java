package com.yy.yycloud.bs2.stat.model;

/** One HTTP request to the storage service, as reported. */
public class RequestStat {
    public String requestId;
    public String method;
    public String host;
    public String ip;
    public int statusCode;
    public int retries;
    public long costMs;
    public String error;
}
