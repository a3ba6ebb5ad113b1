package com.duowan.screenrecorder;

/**
 * The binding to the native ffmpeg library that merges the audio and video of a recording.
 */
public class FFmpegJNI {
    static {
        try {
            System.loadLibrary("ffmpeg");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /** Runs one ffmpeg command line; returns when it is done. */
    public static native int ffmpeg_run(String command);

    /** Seconds of output written by the running command, negative once none is running. */
    public static native int ffmpeg_progress();

    public static native void ffmpeg_clear();
}
