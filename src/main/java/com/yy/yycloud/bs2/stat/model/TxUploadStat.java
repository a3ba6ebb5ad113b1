package com.yy.yycloud.bs2.stat.model;

/** One upload, as reported: where, how big, in how many parts, how long, how it ended. */
public class TxUploadStat {
    public String bucket;
    public String key;
    public long size;
    public int partCount;
    public long costMs;
    public String result;
}
