package com.norratia.android.config;

/** One rule of the recording white and black list: a board or a device, on one SDK level or all. */
public class WhitelistEntry {
    public final String board;
    public final String device;
    /** -1 for every SDK level. */
    public final int sdkVersion;
    public final boolean white;

    WhitelistEntry(String board, String device, int sdkVersion, boolean white) {
        this.board = board;
        this.device = device;
        this.sdkVersion = sdkVersion;
        this.white = white;
    }
}
