/*
 * Mutable holder for one queued report. ReportUploader stores the encoded DataInfo in payload, the
 * uuid bytes in extra, the enqueue time in sendTime and the decoded info. When sending, it reads
 * info and decodes payload only when info is null.
 */
package com.dallevex.statistics.cache;

import com.dallevex.statistics.jce.DataInfo;

public class ReportRecord {

    private DataInfo info;
    private byte[] payload;
    private long sendTime;
    private long retryTime;
    private byte[] extra;

    private long timestamp;
    private int count;

    public void setCount(int count) {
        this.count = count;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setInfo(DataInfo info) {
        this.info = info;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setExtra(byte[] extra) {
        this.extra = extra;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public void setRetryTime(long retryTime) {
        this.retryTime = retryTime;
    }

    public byte[] getExtra() {
        return extra;
    }

    public DataInfo getInfo() {
        return info;
    }
}
