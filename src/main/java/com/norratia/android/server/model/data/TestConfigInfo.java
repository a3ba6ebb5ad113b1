package com.norratia.android.server.model.data;

/**
 * Counts of the SDK's starts and recordings, kept on disk: a start or a recording that never
 * completed tells the device configuration failed.
 */
public class TestConfigInfo {
    public int initStarted;
    public int initCompleted;
    public int recordingStarted;
    public int recordingCompleted;
}
