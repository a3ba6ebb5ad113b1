package com.yy.yycloud.bs2.event;

/** A step of a transfer; bytes is how many bytes the step moved. */
public class ProgressEvent {
    private final ProgressEventType eventType;
    private final long bytes;

    public ProgressEvent(ProgressEventType eventType, long bytes) {
        this.eventType = eventType;
        this.bytes = bytes;
    }

    public ProgressEventType getEventType() {
        return eventType;
    }

    public long getBytes() {
        return bytes;
    }
}
