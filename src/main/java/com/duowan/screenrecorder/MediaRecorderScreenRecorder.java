/*
 * Records the screen and microphone audio straight into a timestamped MP4 with one MediaRecorder,
 * so no separate audio file or muxing step is needed. sendScreenCaptureIntent obtains capture
 * permission, and its result is passed to startRecording. startRecording configures the recorder,
 * then mirrors the default display onto the recorder's surface through a virtual display and
 * starts it. stopRecording stops and releases the recorder, display and projection, reporting 0
 * and then 100 to the listener.
 */
package com.duowan.screenrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaRecorderScreenRecorder implements Recorder {

    private Activity activity;
    private String outputFileName;
    private MediaRecorder mediaRecorder;

    // 音源集合
    private static final int[] AUDIO_SOURCES = new int[] {
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
    };

    // 屏幕密度
    private int screenDensity;
    // 虚拟显示
    private VirtualDisplay virtualDisplay;
    // 媒体投影
    private MediaProjection mediaProjection;
    // 媒体投影管理器
    private MediaProjectionManager projectionManager;
    // 媒体投影回调
    private RecorderProjectionCallback projectionCallback;

    private static final SparseIntArray ORIENTATION_HINTS = new SparseIntArray();
    /**
     * stopRecording sets it to -1 and reset sets it back to 0.
     */
    private int recordingState;
    /**
     * 2, 1 or 0 selects a video preset in startRecording, and any other value sets no video size,
     * bit rate or frame rate. The field defaults to 0.
     */
    private int quality;
    static {
        ORIENTATION_HINTS.append(Surface.ROTATION_0, 90);
        ORIENTATION_HINTS.append(Surface.ROTATION_90, 0);
        ORIENTATION_HINTS.append(Surface.ROTATION_180, 270);
        ORIENTATION_HINTS.append(Surface.ROTATION_270, 180);
    }

    public MediaRecorderScreenRecorder(Activity activity) {
        this.activity = activity;
        projectionManager = (MediaProjectionManager)
                this.activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    //-----------------  interface begin ------------------//
    @Override
    public int setQuality(int quality) {
        this.quality = quality;
        return 0;
    }

    /**
     * Has no guard against a second start: each call creates a new MediaRecorder and projection.
     * Errors in prepare or start are only logged, and 0 is always returned.
     */
    @Override
    public int startRecording(int resultCode, Intent data) {
        synchronized (this) {
            Log.d("ScreenRecorderB", "startRecording, resultCode:" + resultCode + ", Intent:" + data);
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenDensity = metrics.densityDpi;

            // outputDir is created with all missing parents before the recorder is pointed at a
            // file inside it.
            File f = new File(outputDir);
            if (!f.exists()) {
                f.mkdirs();
            }
            // The name has second resolution, so two starts within the same second target the same
            // file.
            outputFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(
                    System.currentTimeMillis())) + ".mp4";

            int index = 0;

            mediaRecorder = new MediaRecorder();
            int sourceLength = AUDIO_SOURCES.length;
            // Each source is tried in order, and the first one setAudioSource accepts without
            // throwing is kept. If all of them throw, no audio source is set.
            for (index = 0; index < sourceLength; index++) {
                try {
                    mediaRecorder.setAudioSource(AUDIO_SOURCES[index]);
                    break;
                } catch (Exception e) {
                    continue;
                }
            }
            // The sources are set before setOutputFormat, the order MediaRecorder requires.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // The recorder writes straight to the final timestamped file, with no temp file.
            mediaRecorder.setOutputFile(outputDir + "/" + getOutputFileName());
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            if (quality == 2) {
                // 1280, 720
                mediaRecorder.setVideoSize(1280, 720);
                // 40 * 1000 * 128 = 5,120,000 bits per second, against 3,072,000 for preset 1 and
                // 2,048,000 at 24 fps for preset 0.
                mediaRecorder.setVideoEncodingBitRate(40 * 1000 * 128);
                mediaRecorder.setVideoFrameRate(30);
            } else if (quality == 1) {
                mediaRecorder.setVideoSize(1280, 720);
                mediaRecorder.setVideoEncodingBitRate(24 * 1000 * 128);
                mediaRecorder.setVideoFrameRate(30);
            } else if (quality == 0) {
                mediaRecorder.setVideoSize(1280, 720);
                mediaRecorder.setVideoEncodingBitRate(16 * 1000 * 128);
                mediaRecorder.setVideoFrameRate(24);
            }
            // The audio settings come after setOutputFormat and before prepare, as MediaRecorder
            // requires.
            mediaRecorder.setAudioChannels(2);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            mediaRecorder.setAudioEncodingBitRate(2);
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            int orientation = ORIENTATION_HINTS.get(rotation + 90);
            mediaRecorder.setOrientationHint(orientation);
            try {
                // prepare must succeed before getSurface below returns the surface that the
                // virtual display draws into.
                mediaRecorder.prepare();
            } catch (Exception e) {
                Log.e("ScreenRecorderB", "prepare error");
                e.printStackTrace();
            }
            // A null projection makes registerCallback throw inside the try, and that failure is
            // only logged.
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            try {
                projectionCallback = new RecorderProjectionCallback();
                mediaProjection.registerCallback(projectionCallback, null);
                // The 1280x720 display matches the preset video size, and AUTO_MIRROR shows the
                // default display's content on it.
                virtualDisplay = mediaProjection.createVirtualDisplay(
                        "MainActivity",
                        1280, 720,
                        screenDensity,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mediaRecorder.getSurface(), null, null);
                mediaRecorder.start();
            } catch (Exception e) {
                Log.e("ScreenRecorderB", "start error");
            }
            return 0;
        }
    }

    /**
     * Reports 0 and then tears down recorder, display and projection; 100 is reported only when a
     * projection was active. It always returns 0.
     */
    @Override
    public int stopRecording(ProgressListener2 listener) {
        synchronized (this) {
            Log.d("ScreenRecorderB", "stopRecording");
            if (listener != null) {
                listener.onProgress(0);
            }
            if (mediaProjection != null) {
                try {
                    if (mediaRecorder != null) {
                        try {
                            // stop throws when no valid data was recorded, so it gets its own
                            // catch, letting reset and release still run.
                            mediaRecorder.stop();
                        } catch (Exception e) {
                            Log.e("ScreenRecorderB", "media recorder stop error!");
                        }
                        mediaRecorder.reset();
                        mediaRecorder.release();
                    }
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                        virtualDisplay = null;
                    }
                    if (mediaProjection != null) {
                        mediaProjection.unregisterCallback(projectionCallback);
                        mediaProjection.stop();
                        mediaProjection = null;
                    }
                } catch (Exception e) {
                    Log.e("ScreenRecorderB", "media recorder stop error!");
                }
                if (listener != null) {
                    listener.onProgress(100);
                }
                // Set to -1 rather than 0 after a stop.
                recordingState = -1;
            }
            return 0;
        }
    }

    @Override
    public String sendScreenCaptureIntent() {
        Log.d("ScreenRecorderB", "sendScreenCaptureIntent");
        if (projectionManager == null) {
            return "mProjectionManager is null";
        }

        try {
            activity.startActivityForResult(projectionManager.createScreenCaptureIntent(),
                    1000);
            return null;
        } catch (Exception ex) {
            return ex.getMessage() != null ? ex.getMessage()
                    : "mProjectionManager.createScreenCaptureIntent() error";
        }
    }

    /**
     * Same teardown as stopRecording with no listener, returning its result of 0.
     */
    @Override
    public int stopWithoutCallback() {
        synchronized (this) {
            return stopRecording(null);
        }
    }

    @Override
    public void reset() {
        // Only resets the state value; no media resources are touched.
        recordingState = 0;
    }

    /**
     * Does nothing here, and startRecording does not call it.
     */
    @Override
    public void prepare() {

    }

    /**
     * Null until the first startRecording, and afterwards the file the recorder writes into.
     */
    @Override
    public String getOutputFileName() {
        return outputFileName;
    }
    //----------------------- interface end --------------------------//


    //----------------  class -------------------//
    private class RecorderProjectionCallback extends MediaProjection.Callback {

        /**
         * Only logs; registered in startRecording and unregistered in stopRecording before the
         * projection is stopped.
         */
        @Override
        public void onStop() {
            Log.v("ScreenRecorderB", "MediaProjectionCallback onStop()");
        }

    }

}
