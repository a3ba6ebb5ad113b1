package com.duowan.screenrecorder;

/**
 * Where AudioEncoder writes the ADTS audio of a recording, which FfmpegScreenRecorder then merges
 * with the video.
 */
public class AudioTempPaths {
    public static final String outputDir = Recorder.outputDir;
    public static final String outputFile = outputDir + "/audio.tmp";
    public static final String audioFile = outputFile;
}
