/*
 * On stop, turns the clips of one recording into a single kept and shareable video. startRecording
 * names a cache directory and a ClipSet after the current time in milliseconds, and names the
 * output after the date and time. stopRecording counts the clip files present, has MediaUtils join
 * them, merges voice clips if there are any, copies the joined file into outputDir, and hands the
 * ClipSet to the SDK's share view on the UI thread. clips and recordingState are the shared state,
 * guarded by the synchronized start and stop methods; stopWithoutCallback discards the clip
 * directory instead.
 */
package com.duowan.screenrecorder;

import android.app.Activity;
import android.content.Intent;

import app.media.util.MediaUtils;

import com.norratia.android.Norratia;
import com.norratia.android.NorratiaRuntime;
import com.norratia.android.assets.WavMerger;
import com.norratia.android.core.ClipSet;
import com.norratia.android.core.VideoStatusRegistry;
import com.norratia.android.core.VoiceTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records through the video SDK: the SDK's capture of the game surface writes numbered MP4 clips
 * (and voice clips) into the recording's directory; stopping joins them with mp4parser, keeps the
 * joined video under outputDir and hands it to the SDK's share screen.
 */
public class NorratiaScreenRecorder implements Recorder {
    private final Activity activity;
    /**
     * Non-null only between a start and a stop; both stop methods set it back to null.
     */
    private ClipSet clips;
    private String outputFileName;
    private int quality;
    /**
     * 0 when idle, 1 while recording.
     */
    private int recordingState;

    public NorratiaScreenRecorder(Activity activity) {
        this.activity = activity;
        // Sets up the SDK runtime before any recording can start.
        NorratiaRuntime.init(activity);
    }

    @Override
    public int setQuality(int quality) {
        this.quality = quality;
        return 0;
    }

    /** Needs no capture permission: resultCode and data are not used. */
    @Override
    public synchronized int startRecording(int resultCode, Intent data) {
        // A second start while recording returns 0 and keeps the first ClipSet.
        if (recordingState != 0) {
            return 0;
        }
        recordingState = 1;
        String localId = Long.toString(System.currentTimeMillis());
        File dir = new File(MediaUtils.getCacheDir(), localId);
        dir.mkdirs();
        clips = new ClipSet(localId, dir.getAbsolutePath());
        outputFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4";
        return 0;
    }

    /**
     * Returns -2 when the capture wrote no clip, -1 when the clips could not be joined, 0 once the
     * video is kept and ready to share.
     */
    @Override
    public synchronized int stopRecording(ProgressListener2 listener) {
        // Progress is reported at 0, 50 and 100; an early return stops at 0 or 50.
        if (listener != null) {
            listener.onProgress(0);
        }
        // With no active recording, returns -2 without touching any state.
        if (clips == null) {
            return -2;
        }
        // Cleared before joining, so the recorder ends up idle whatever the result.
        recordingState = 0;
        ClipSet recorded = clips;
        clips = null;
        // Probes numbered clip paths upward from the ClipSet's current count until one is missing;
        // for example, files 0, 1 and 2 give a clipCount of 3.
        while (new File(recorded.getClipPath(recorded.clipCount)).exists()) {
            recorded.clipCount++;
        }
        if (recorded.clipCount == 0) {
            return -2;
        }
        // One duration per clip; their sum becomes the recording's duration, and the array is also
        // passed to the voice merge.
        long[] durations = MediaUtils.concatClips(recorded);
        long total = 0;
        for (long duration : durations) {
            total += duration;
        }
        recorded.duration = total;
        VoiceTrack voice = recorded.getVoiceTrack();
        // Voice is merged only if its first clip exists.
        if (new File(voice.getClipPath(0)).exists()) {
            WavMerger.mergeVoiceClips(voice, durations);
        }
        if (listener != null) {
            listener.onProgress(50);
        }
        File joined = recorded.getOutputFile();
        // A missing or empty joined file still notifies the registry, with ready false, before -1
        // is returned.
        if (!joined.exists() || joined.length() == 0) {
            recorded.ready = false;
            VideoStatusRegistry.notifyReady(recorded);
            return -1;
        }
        try {
            File dir = new File(outputDir);
            dir.mkdirs();
            // The file is copied, not moved, so the joined file stays at getOutputFile for
            // sharing.
            copy(joined, new File(dir, outputFileName));
        } catch (IOException e) {
            // A failed copy returns -1 without marking the recording ready or notifying the
            // registry.
            Norratia.Logger.error("Could not keep the recording: " + e);
            return -1;
        }
        recorded.ready = true;
        Norratia.setVideoToShare(recorded);
        VideoStatusRegistry.notifyReady(recorded);
        if (listener != null) {
            listener.onProgress(100);
        }
        // The share view is shown from the UI thread, since stop may run on another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Norratia.showView(activity);
            }
        });
        return 0;
    }

    /**
     * The target is opened after the source; if that fails, the source is closed before the
     * exception is rethrown.
     */
    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        OutputStream out;
        try {
            out = new FileOutputStream(to);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    @Override
    public String sendScreenCaptureIntent() {
        // null signals success here, because no permission prompt is needed.
        return null;
    }

    /** Stops without joining: the clips are dropped. */
    @Override
    public synchronized int stopWithoutCallback() {
        if (clips == null) {
            return -1;
        }
        MediaUtils.deleteRecursively(new File(clips.directoryPath));
        clips = null;
        recordingState = 0;
        return 0;
    }

    @Override
    public void reset() {
        // Clears only the state flag; clips is kept, so a later stopRecording can still join them.
        recordingState = 0;
    }

    /** Drops the clip directories of recordings older than two days. */
    @Override
    public void prepare() {
        MediaUtils.deleteStaleFiles(new File(MediaUtils.getCacheDir()));
    }

    @Override
    public String getOutputFileName() {
        return outputFileName;
    }
}
