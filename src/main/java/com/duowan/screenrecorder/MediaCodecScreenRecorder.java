/*
 * Records the screen into an MP4 by feeding a hardware H.264 encoder from a virtual display that
 * mirrors the default screen. Writing the encoder's output to the file is left to CodecFileWriter.
 * sendScreenCaptureIntent obtains capture permission, and its result goes to startRecording.
 * startRecording builds and starts the encoder, opens the projection and attaches the display to
 * the encoder's input surface, then starts the writer. stopRecording stops the writer, releases
 * the display and projection, then checks that the output file is non-empty. There is no separate
 * audio path and no muxing step.
 */
package com.duowan.screenrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaCodecScreenRecorder implements Recorder {

    private Activity activity;
    private String outputFileName;
    /**
     * Used both for the encoder format and for the virtual display, so the mirrored frames match
     * the encoded size.
     */
    private static int VIDEO_WIDTH = 1280;
    private static int VIDEO_HEIGHT = 720;

    private MediaCodec mediaCodec;
    private MediaProjectionManager projectionManager;
    // 屏幕密度
    private int screenDensity;
    // 虚拟显示
    private VirtualDisplay virtualDisplay;
    // 媒体投影
    private MediaProjection mediaProjection;

    // 生成MP4文件
    private CodecFileWriter codecWriter;

    private static final SparseIntArray ORIENTATION_HINTS = new SparseIntArray();
    /**
     * 0 when idle and 1 after startRecording passes its guard; stopRecording resets it to 0.
     */
    private int recordingState = 0;
    /**
     * Defaults to the highest preset (2, at 5 Mbps).
     */
    private int quality = 2;
    private boolean encodeEnabled = true;
    static {
        ORIENTATION_HINTS.append(0, 90);
        ORIENTATION_HINTS.append(1, 0);
        ORIENTATION_HINTS.append(2, 270);
        ORIENTATION_HINTS.append(3, 180);
    }

    public MediaCodecScreenRecorder(Activity activity) {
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
     * Returns -1 if no AVC encoder can be created or the projection cannot be obtained, otherwise
     * 0. A call made while already recording returns 0 and changes nothing.
     */
    @Override
    public int startRecording(int resultCode, Intent data) {
        synchronized (this) {
            Log.d("ScreenRecorderC", "startRecording, resultCode:" + resultCode + ", Intent:" + data);
            if (recordingState != 0) {
                Log.d("ScreenRecorderC", "isRecording != 0");
                return 0;
            }
            recordingState = 1;
            prepare();
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenDensity = metrics.densityDpi;

            File f = new File(outputDir);
            if (!f.exists()) {
                f.mkdirs();
            }
            outputFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(
                    System.currentTimeMillis())) + ".mp4";

            // 选择编码器
            try {
                // Picks any available encoder for the "video/avc" MIME type; the creation
                // exception is caught and turned into -1.
                mediaCodec = MediaCodec.createEncoderByType("video/avc");
            } catch (Exception ex) {
                Log.d("ScreenRecorderC", "createByCodecName error");
                return -1;
            }
            // Replaced by each preset below. For a quality outside 0..2, this bare format, with no
            // color format, bit rate or frame rate, is the one configured.
            MediaFormat mCubicVideoFormat = MediaFormat.createVideoFormat("video/avc",
                    VIDEO_WIDTH,
                    VIDEO_HEIGHT);
            if (quality == 2) {
                mCubicVideoFormat = MediaFormat.createVideoFormat("video/avc",
                        VIDEO_WIDTH,
                        VIDEO_HEIGHT);
                // COLOR_FormatSurface is what allows the encoder to take frames from the input
                // surface created after configure.
                mCubicVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatSurface);
                mCubicVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 5000000);
                mCubicVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                // An I-frame interval of 1 requests a key frame every second.
                mCubicVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            } else if (quality == 1) {
                mCubicVideoFormat = MediaFormat.createVideoFormat("video/avc",
                        VIDEO_WIDTH,
                        VIDEO_HEIGHT);
                mCubicVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatSurface);
                mCubicVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 3000000);
                mCubicVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                mCubicVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            } else if (quality == 0) {
                Log.d("ScreenRecorderC", "VIDEO_QUALITY_LOW");
                mCubicVideoFormat = MediaFormat.createVideoFormat("video/avc",
                        VIDEO_WIDTH,
                        VIDEO_HEIGHT);
                mCubicVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatSurface);
                // The low preset runs at 1,000,000 bits per second and 24 fps, against 3,000,000
                // and 5,000,000 at 30 fps for presets 1 and 2.
                mCubicVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
                mCubicVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
                mCubicVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            }
            mediaCodec.configure(mCubicVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            // 输入的Surface
            Surface surface = mediaCodec.createInputSurface();
            mediaCodec.start();
            // 打开虚拟的设备
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            // On failure the surface and encoder are released and the state is reset, so a later
            // startRecording can run again.
            if (mediaProjection == null) {
                Log.e("ScreenRecorderC", "Create getMediaProjection error!");
                surface.release();
                mediaCodec.stop();
                mediaCodec.release();
                mediaCodec = null;
                recordingState = 0;
                return -1;
            }
            virtualDisplay = mediaProjection.createVirtualDisplay(
                    "MC_ScreenRecorder",
                    VIDEO_WIDTH,
                    VIDEO_HEIGHT,
                    screenDensity,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    surface, null, null);
            // Receives the running encoder and the final MP4 path; stopRecording stops this writer
            // before releasing the display.
            codecWriter = new CodecFileWriter(null,mediaCodec, outputDir + "/" + getOutputFileName());
            codecWriter.start();
            return 0;
        }
    }

    /**
     * Reports 0, stops the writer, releases the display and projection, and reports 100 before
     * checking the file. After a one-second wait, a missing or empty output file is deleted and -1
     * returned. With no active projection, nothing is released and 0 is returned.
     */
    @Override
    public int stopRecording(ProgressListener2 listener) {
        synchronized (this) {
            Log.d("ScreenRecorderC", "stopRecording");
            if (listener != null) {
                listener.onProgress(0);
            }
            if (mediaProjection != null) {
                codecWriter.stop();
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                    virtualDisplay = null;
                }
                if (mediaProjection != null) {
                    mediaProjection.stop();
                    mediaProjection = null;
                }
                if (listener != null) {
                    listener.onProgress(100);
                }
                recordingState = 0;
                try {
                    // The one-second wait runs while the lock is held, before the output file is
                    // checked.
                    Thread.sleep(1000);
                } catch (Exception ex) {
                }
                File f = new File(outputDir + "/" + getOutputFileName());
                // A file that exists with length 0 is deleted here, so callers never find an empty
                // MP4 under the output name.
                if (!f.exists() || f.length() <= 0) {
                    Log.e("ScreenRecorderC", "output file is not generated");
                    f.delete();
                    recordingState = 0;
                    return -1;
                }
            }
            return 0;
        }
    }

    @Override
    public String sendScreenCaptureIntent() {
        Log.d("ScreenRecorderC", "sendScreenCaptureIntent");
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
     * Delegates to stopRecording with no listener, ignores its result and always returns 0.
     * Re-entering the same monitor is allowed because Java locks are reentrant.
     */
    @Override
    public int stopWithoutCallback() {
        synchronized (this) {
            stopRecording(null);
            return 0;
        }
    }

    /**
     * Does nothing in this recorder.
     */
    @Override
    public void reset() {

    }

    /**
     * Does nothing here, and startRecording calls it before each session.
     */
    @Override
    public void prepare() {

    }

    /**
     * Null until the first startRecording; the writer and stopRecording's check both use this
     * name.
     */
    @Override
    public String getOutputFileName() {
        return outputFileName;
    }
    //----------------------- interface end --------------------------//


}
