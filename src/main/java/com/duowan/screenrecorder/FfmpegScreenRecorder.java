/*
 * Records the screen to an H.264 video file with MediaRecorder while an AudioEncoder captures
 * audio separately, then joins the two into one MP4 with ffmpeg when recording stops.
 * sendScreenCaptureIntent asks the user for capture permission, and the activity's result is
 * passed to startRecording. startRecording deletes leftover temp files, sets up the recorder,
 * starts the audio encoder and mirrors the default display onto the recorder's surface.
 * stopRecording releases everything and checks both files and their durations. It then runs a
 * blocking ffmpeg mux while a background task reports progress to the listener. Every public
 * method except sendScreenCaptureIntent locks on this recorder, and the mux runs while that lock
 * is held.
 */
package com.duowan.screenrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;

import com.selbezo.base.Engine;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Filter类型的录制
 */
public class FfmpegScreenRecorder implements Recorder {

    /**
     * The activity supplies the window manager for display metrics and rotation, and it receives
     * the result of the capture-permission request.
     */
    private Activity activity;
    /**
     * Timestamped name of the final MP4, set by each startRecording; the file itself is only
     * created by the ffmpeg mux in stopRecording.
     */
    private String outputFileName;
    private MediaRecorder mediaRecorder;

    // 屏幕密度
    private int screenDensity;
    // 虚拟显示
    private VirtualDisplay virtualDisplay;
    // 媒体投影
    private MediaProjection mediaProjection;
    // 媒体投影管理器
    private MediaProjectionManager projectionManager;
    // 媒体投影回调
    private FilterProjectionCallback projectionCallback;
    //ffmpeg filter
    private AudioEncoder aacFilter;
    /**
     * Extra ffmpeg arguments placed between the codec options and -y in the mux command built by
     * stopRecording.
     */
    private String audioFilterArgs;

    /**
     * Maps Surface rotation constants to orientation-hint degrees for
     * MediaRecorder.setOrientationHint.
     */
    private static final SparseIntArray ORIENTATION_HINTS = new SparseIntArray();
    /**
     * 0 means idle and 1 means recording; startRecording refuses to start again while it is
     * non-zero, and stopRecording sets it back to 0 on each return path inside its projection
     * branch.
     */
    private int recordingState;
    /**
     * Chooses the video preset in startRecording: 2, 1 or 0. Any other value sets no video size,
     * bit rate or frame rate. The field defaults to 0, the lowest preset.
     */
    private int quality;
    static {
        ORIENTATION_HINTS.append(Surface.ROTATION_0, 90);
        ORIENTATION_HINTS.append(Surface.ROTATION_90, 0);
        ORIENTATION_HINTS.append(Surface.ROTATION_180, 270);
        ORIENTATION_HINTS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Only stores the activity and looks up the projection service; no capture resources are
     * created until startRecording.
     */
    public FfmpegScreenRecorder(Activity activity) {
        this.activity = activity;
        projectionManager = (MediaProjectionManager)
                this.activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    //-----------------  interface begin ------------------//
    @Override
    public int setQuality(int quality) {
        // Read only at the next startRecording, so a change does not affect a recording already in
        // progress.
        this.quality = quality;
        return 0;
    }

    /**
     * Needs the resultCode and Intent that the capture-permission activity returned after
     * sendScreenCaptureIntent. Failures in prepare or in starting capture are only logged, and the
     * method still returns 0.
     */
    @Override
    public int startRecording(int resultCode, Intent data) {
        synchronized (this) {
            Log.d("ScreenRecorderBFilter", "startRecording, resultCode:" + resultCode + ", Intent:" + data);
            //第一步，防止多次调用
            if (recordingState != 0) {
                Log.d("ScreenRecorderBFilter", "isRecording != 0");
                return 0;
            }
            // Set before any setup, so a concurrent start that waits on the lock sees the session
            // as already begun.
            recordingState = 1;
            //第二步，准备文件夹与参数
            prepare();

            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenDensity = metrics.densityDpi;

            // outputDir is created with all missing parents, because MediaRecorder and ffmpeg both
            // write into it.
            File f = new File(outputDir);
            if (!f.exists()) {
                f.mkdirs();
            }
            // The name has second resolution, so two sessions started within the same second share
            // one output name, and ffmpeg's -y overwrites the earlier file.
            outputFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(
                    System.currentTimeMillis())) + ".mp4";

            // 第三步，mediaRecorder
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // Video goes to a temp file that prepare deletes before each session and stopRecording
            // later feeds to ffmpeg.
            mediaRecorder.setOutputFile(outputDir + "/video.tmp");
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            if (quality == 2) {
                // 1280, 720
                mediaRecorder.setVideoSize(1280, 720);
                // 40 * 1000 * 128 = 5,120,000 bits per second at 1280x720 and 30 fps.
                mediaRecorder.setVideoEncodingBitRate(40 * 1000 * 128);
                mediaRecorder.setVideoFrameRate(30);
            } else if (quality == 1) {
                mediaRecorder.setVideoSize(1280, 720);
                // 24 * 1000 * 128 = 3,072,000 bits per second.
                mediaRecorder.setVideoEncodingBitRate(24 * 1000 * 128);
                mediaRecorder.setVideoFrameRate(30);
            } else if (quality == 0) {
                mediaRecorder.setVideoSize(1280, 720);
                // 16 * 1000 * 128 = 2,048,000 bits per second at 24 fps.
                mediaRecorder.setVideoEncodingBitRate(16 * 1000 * 128);
                mediaRecorder.setVideoFrameRate(24);
            }

            //第四步，start filter
            aacFilter = new AudioEncoder();
            // Audio capture starts before the video recorder, and stopRecording later expects its
            // output at AudioTempPaths.audioFile.
            aacFilter.startRecording();
            audioFilterArgs = " ";
            if (aacFilter instanceof AudioEncoder) {
                // 合成时用 aac_adtstoasc 处理ADTS头
                audioFilterArgs = " -absf aac_adtstoasc ";
            }

            // 第五步，mediaRecorder prepare
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            int orientation = ORIENTATION_HINTS.get(rotation + 90);
            mediaRecorder.setOrientationHint(orientation);
            try {
                // prepare has to succeed before getSurface below can return the surface that the
                // virtual display draws into.
                mediaRecorder.prepare();
            } catch (Exception e) {
                Log.e("ScreenRecorderBFilter", "prepare error");
                e.printStackTrace();
            }

            // 第六步，mediaProjection
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            try {
                projectionCallback = new FilterProjectionCallback();
                mediaProjection.registerCallback(projectionCallback, null);
                // The virtual display is 1280x720, the same size the presets give the recorder.
                // AUTO_MIRROR shows the default display's content on the recorder's input surface.
                virtualDisplay = mediaProjection.createVirtualDisplay(
                        "MainActivity",
                        1280, 720,
                        screenDensity,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        mediaRecorder.getSurface(), null, null);
                // Started only after the display is attached, so frames reach the surface from the
                // moment the recorder starts.
                mediaRecorder.start();
            } catch (Exception e) {
                Log.e("ScreenRecorderBFilter", "start error");
            }
            return 0;
        }
    }

    /**
     * Reports 0 first, then tears down capture and validates the temp files. Returns -3 when no
     * audio file exists, -2 when no video file exists and -1 when either duration is under 5 s or
     * cannot be read. Otherwise it muxes with ffmpeg on the calling thread and reports 100
     * afterwards. With no active projection it returns 0 and does nothing else.
     */
    @Override
    public int stopRecording(final ProgressListener2 listener) {
        synchronized (this) {
            Log.d("ScreenRecorderBFilter", "stopRecording");
            if (listener != null) {
                listener.onProgress(0);
            }
            if (mediaProjection != null) {
                try {
                    if (mediaRecorder != null) {
                        try {
                            // stop throws when the recorder holds no valid data, so it gets its
                            // own catch, letting reset and release still run.
                            mediaRecorder.stop();
                        } catch (Exception e) {
                            Log.e("ScreenRecorderBFilter", "media recorder stop error!");
                        }
                        mediaRecorder.reset();
                        mediaRecorder.release();
                    }
                    if (aacFilter != null) {
                        // The audio encoder is only asked to stop and is then dropped; the fixed
                        // wait below comes before the audio file is checked.
                        aacFilter.requestStop();
                        aacFilter = null;
                    }
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                        virtualDisplay = null;
                    }
                    if (mediaProjection != null) {
                        // The callback is unregistered before stopping, so
                        // FilterProjectionCallback.onStop is not left registered on the stopped
                        // projection.
                        mediaProjection.unregisterCallback(projectionCallback);
                        mediaProjection.stop();
                        mediaProjection = null;
                    }
                } catch (Exception e) {
                    Log.e("ScreenRecorderBFilter", "media recorder stop error!");
                }
                try {
                    // Blocks for 3 seconds while holding the lock, so other locked calls on this
                    // recorder wait too.
                    Thread.sleep(3000);
                } catch (Exception ex) {
                }
                // 第八步之音视频混合
                final String videoFile = outputDir + "/" + "video.tmp";
                final String audioFile = AudioTempPaths.audioFile;
                File audioF = new File(audioFile);
                // Audio is checked before video, so when both files are missing the result is -3.
                if (!audioF.exists()) {
                    Log.e("ScreenRecorderBFilter", "audio file is not generated");
                    recordingState = 0;
                    return -3;
                }
                File videoF = new File(videoFile);
                if (!videoF.exists()) {
                    Log.e("ScreenRecorderBFilter", "video file is not generated");
                    recordingState = 0;
                    return -2;
                }
                final String outputFilePath = outputDir + "/" + getOutputFileName();
                int audioDuration = 0;
                int videoDuration = 0;
                int _duration = 0;
                // 获取时长
                try {
                    // One retriever is reused: setDataSource on the audio file replaces the video
                    // source after the video duration has been read.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(videoFile);
                    String video_duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    Log.d("ScreenRecorderBFilter", "video duration:" + video_duration);
                    retriever.setDataSource(audioFile);
                    String audio_duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    Log.d("ScreenRecorderBFilter", "audio duration:" + audio_duration);
                    // A null or non-numeric duration string throws NumberFormatException here,
                    // which the catch turns into -1.
                    audioDuration = Integer.valueOf(audio_duration);
                    videoDuration = Integer.valueOf(video_duration);
                    if (Integer.valueOf(audio_duration) < 5000) {
                        Log.e("ScreenRecorderBFilter", "audio duration is too short!!!");
                        recordingState = 0;
                        return -1;
                    } else if (Integer.valueOf(video_duration) < 5000) {
                        Log.e("ScreenRecorderBFilter", "video duration is too short!!!");
                        recordingState = 0;
                        return -1;
                    } else if (Integer.valueOf(video_duration) > Integer.valueOf(audio_duration)) {
                        _duration = Integer.valueOf(audio_duration);
                    } else {
                        _duration = Integer.valueOf(video_duration);
                    }
                } catch (Exception ex) {
                    Log.e("ScreenRecorderBFilter", "extract video/audio duration error");
                    ex.printStackTrace();
                    recordingState = 0;
                    return -1;
                }
                // The difference is in seconds: audio 12500 ms and video 12000 ms give 0.5. A
                // negative value means the video is longer.
                double time = (double) (audioDuration - videoDuration) / 1000.0;
                if (Math.abs(time) >= 1) {
                    Log.w("ScreenRecorderBFilter", "audio/video maybe not synchronized " +
                            "(audio duration - video duration = " + time + ")");
                }
                String command;
                // -ss before the first -i seeks in that input, so the longer stream is placed
                // first and its start is trimmed by |time|. With time 0.5 the command begins
                // "ffmpeg -ss 0.5 -i audio -i video". Both streams are copied without re-encoding,
                // and -shortest ends output with the shorter stream.
                if (time > 0) {
                    command =
                            "ffmpeg  -ss " + Math.abs(time) + " -i " + audioFile + " -i " + videoFile
                                    + " -shortest -vcodec copy -acodec copy  "
                                    + audioFilterArgs + " -y " + outputFilePath;
                } else {
                    command =
                            "ffmpeg  -ss " + Math.abs(time) + " -i " + videoFile + " -i " + audioFile
                                    + " -shortest -vcodec copy -acodec copy  "
                                    + audioFilterArgs + " -y " + outputFilePath;
                }
                // Both durations passed the 5000 ms check, so durationSec is at least 5 and the
                // division in the progress task cannot be by zero.
                final int durationSec = _duration / 1000;
                Engine.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Progress state is cleared before polling starts, so a value left from an
                        // earlier run does not end the loop or produce a stale percentage.
                        FFmpegJNI.ffmpeg_clear();
                        // The loop runs until ffmpeg_progress returns a negative value, sleeping
                        // one second between polls. Each pass calls ffmpeg_progress twice: once
                        // for the loop test and once for the reported value.
                        while (FFmpegJNI.ffmpeg_progress() >= 0) {
                            int progress = FFmpegJNI.ffmpeg_progress();
                            if (progress > 0) {
                                // Integer arithmetic: progress 6 with durationSec 12 gives 6 * 100
                                // / 12 = 50.
                                int percent = progress * 100 / durationSec;
                                if (listener != null) {
                                    listener.onProgress(percent);
                                }
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (Exception ex) {
                            }
                        }
                    }
                });
                Log.d("ScreenRecorderBFilter","ffmpeg_run:" + command + " ...");
                // ffmpeg_run runs on the calling thread and returns only when the mux ends, while
                // the executor task reports progress in parallel.
                FFmpegJNI.ffmpeg_run(command);
                Log.d("ScreenRecorderBFilter","ffmpeg_run:" + command + " END");
                // 100 is reported after ffmpeg_run returns, whatever the mux outcome.
                if (listener != null) {
                    listener.onProgress(100);
                }
                recordingState = 0;
            }
            return 0;
        }
    }
    /**
     * Starts the system permission screen with request code 1000, and its result must reach
     * startRecording. Returns null on success, otherwise an error message.
     */
    @Override
    public String sendScreenCaptureIntent() {
        Log.d("ScreenRecorderBFilter", "sendScreenCaptureIntent");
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
     * Tears down capture like stopRecording but skips the file checks and the ffmpeg mux, so no
     * final MP4 is produced. Returns -1 when idle, otherwise 0.
     */
    @Override
    public int stopWithoutCallback() {
        synchronized (this) {
            if (recordingState == 0) {
                return -1;
            }
            if (mediaProjection != null) {
                try {
                    if (mediaRecorder != null) {
                        try {
                            mediaRecorder.stop();
                        } catch (Exception e) {
                            Log.e("ScreenRecorderBFilter", "media recorder stop error!");
                        }
                        mediaRecorder.reset();
                        mediaRecorder.release();
                    }
                    if (aacFilter != null) {
                        aacFilter.requestStop();
                        aacFilter = null;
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
                    Log.e("ScreenRecorderBFilter", "media recorder stop error!");
                }
                // The state is reset only inside the projection branch, so with no projection a
                // non-zero state is left unchanged.
                recordingState = 0;
            }
            return 0;
        }
    }

    @Override
    public void reset() {
        // Clears the native ffmpeg progress state, the same call the progress task makes before it
        // starts polling.
        FFmpegJNI.ffmpeg_clear();
    }

    /**
     * Called at the start of each startRecording, so the existence checks in stopRecording only
     * see files from the current session.
     */
    @Override
    public void prepare() {
        //为了没删掉的文件，提前删掉现场文件
        File f = new File(outputDir + "/" + "video.tmp");
        if (f.exists()) {
            f.delete();
        }
        // The shared audio path is also cleared, so audio left from an earlier session cannot pass
        // the audio-file check.
        f = new File(AudioTempPaths.audioFile);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Null until the first startRecording, and afterwards the name from the most recent start.
     */
    @Override
    public String getOutputFileName() {
        return outputFileName;
    }
    //----------------------- interface end --------------------------//


    //----------------  class -------------------//
    private class FilterProjectionCallback extends MediaProjection.Callback {

        /**
         * Only logs; registered in startRecording and unregistered in the stop methods before the
         * projection is stopped.
         */
        @Override
        public void onStop() {
            Log.v("ScreenRecorderBFilter", "MediaProjectionCallback onStop()");
        }

    }

}
