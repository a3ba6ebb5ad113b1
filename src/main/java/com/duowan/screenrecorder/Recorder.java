package com.duowan.screenrecorder;

import android.content.Intent;
import android.os.Environment;

/**
 * A screen recorder that the game's record button drives: it asks for the capture permission,
 * records into a timestamped MP4 under outputDir and stops, reporting progress while it finishes.
 */
public interface Recorder {
    /** Where every recorder keeps its clips. */
    String outputDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mctools/video";

    int setQuality(int quality);

    int startRecording(int resultCode, Intent data);

    /** Returns 0 or more on success, a negative code when no clip could be kept. */
    int stopRecording(ProgressListener2 listener);

    /** Returns null once the permission prompt is shown, an error message otherwise. */
    String sendScreenCaptureIntent();

    int stopWithoutCallback();

    void reset();

    void prepare();

    String getOutputFileName();

    interface ProgressListener2 {
        void onProgress(int percent);
    }
}
