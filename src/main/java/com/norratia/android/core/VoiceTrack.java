package com.norratia.android.core;

/**
 * The player's voice recorded along a clip set: one WAV clip per video clip, merged into one
 * file by WavMerger.
 */
public class VoiceTrack {
    public final String directoryPath;
    public final int clipCount;

    public VoiceTrack(String directoryPath, int clipCount) {
        this.directoryPath = directoryPath;
        this.clipCount = clipCount;
    }

    public String getClipPath(int i) {
        return directoryPath + "/voice" + i + ".wav";
    }

    public String getMergedPath() {
        return directoryPath + "/voice.wav";
    }
}
