/*
 * Writes a recording's encoded streams into an MP4 file. start creates the MediaMuxer and starts a
 * thread running run, which polls the video codec and, if one was given, the audio codec in turn
 * until each one reports the end of its stream. A track is added when its codec reports its output
 * format, and the muxer starts only once every expected track is in; samples that come before that
 * are released unwritten. stop sets a flag, ends the video input, waits a bounded time for the
 * thread and then releases the muxer and both codecs.
 */
package com.duowan.screenrecorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Drains the encoded output of a video encoder (and an audio encoder, if one is given) on its own
 * thread and writes it into an MP4 file with MediaMuxer.
 */
public class CodecFileWriter implements Runnable {
    /**
     * May be null; then only a video track is muxed, and audio counts as finished from the start.
     */
    private final MediaCodec audioCodec;
    private final MediaCodec videoCodec;
    private final String path;
    private MediaMuxer muxer;
    private Thread thread;
    /**
     * Set by stop on the caller's thread and read by the drain thread, hence volatile.
     */
    private volatile boolean stopRequested;
    /**
     * Stays -1 until the codec reports its format; addTrack's result is the index writeSampleData
     * needs.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;

    public CodecFileWriter(MediaCodec audioCodec, MediaCodec videoCodec, String path) {
        this.audioCodec = audioCodec;
        this.videoCodec = videoCodec;
        this.path = path;
    }

    public void start() {
        try {
            // If the muxer can't be created, no thread starts, and a later stop only releases the
            // codecs.
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            Log.e("CodecFileWriter", "create muxer error", e);
            return;
        }
        thread = new Thread(this, "CodecFileWriter");
        thread.start();
    }

    /** Ends the input of the encoders, waits for the last frames and closes the file. */
    public void stop() {
        stopRequested = true;
        try {
            // Only the video codec gets an end-of-stream signal here.
            videoCodec.signalEndOfInputStream();
        } catch (Exception e) {
            Log.e("CodecFileWriter", "signalEndOfInputStream error", e);
        }
        if (thread != null) {
            try {
                // Waits at most three seconds; release runs afterwards even if the thread is still
                // draining.
                thread.join(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        release();
    }

    @Override
    public void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean videoDone = false;
        boolean audioDone = audioCodec == null;
        try {
            // Alternates between the codecs so neither stream waits on the other.
            while (!(videoDone && audioDone)) {
                if (!videoDone) {
                    videoDone = drain(videoCodec, info, true);
                }
                if (!audioDone) {
                    audioDone = drain(audioCodec, info, false);
                }
            }
        } catch (Exception e) {
            Log.e("CodecFileWriter", "drain error", e);
        }
    }

    /** Writes what the codec has ready; returns true once it reported the end of its stream. */
    private boolean drain(MediaCodec codec, MediaCodec.BufferInfo info, boolean video) {
        // The timeout is in microseconds, so each poll waits up to 10 ms.
        int index = codec.dequeueOutputBuffer(info, 10000);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat format = codec.getOutputFormat();
            synchronized (this) {
                if (video) {
                    videoTrack = muxer.addTrack(format);
                } else {
                    audioTrack = muxer.addTrack(format);
                }
                // Starts the muxer only once all tracks exist. With both codecs, the first format
                // change only adds its track; the second adds the other track and starts the
                // muxer.
                if (videoTrack >= 0 && (audioCodec == null || audioTrack >= 0)) {
                    muxer.start();
                    muxerStarted = true;
                }
            }
            return false;
        }
        // Other negative indices write nothing. After stop, a timeout ends this stream only if the
        // muxer never started; a started muxer waits for the end-of-stream flag.
        if (index < 0) {
            // Without an end-of-stream flag the encoder may never answer again once stopped.
            return stopRequested && index == MediaCodec.INFO_TRY_AGAIN_LATER && !muxerStarted;
        }
        ByteBuffer data = codec.getOutputBuffer(index);
        // Codec config data is carried by the track format, so its size is zeroed to keep it out
        // of the samples while the buffer is still released.
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            info.size = 0;
        }
        // Offset and limit bound the buffer to this sample's bytes.
        if (info.size > 0 && muxerStarted && data != null) {
            data.position(info.offset);
            data.limit(info.offset + info.size);
            muxer.writeSampleData(video ? videoTrack : audioTrack, data, info);
        }
        codec.releaseOutputBuffer(index, false);
        return (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }

    /**
     * Synchronized with the track setup in drain. Stops the muxer only if it was started, then
     * releases both codecs, each in its own try so that a failure on one still lets the other be
     * released.
     */
    private synchronized void release() {
        try {
            if (muxerStarted) {
                muxer.stop();
            }
            if (muxer != null) {
                muxer.release();
            }
        } catch (Exception e) {
            Log.e("CodecFileWriter", "muxer stop error", e);
        }
        muxer = null;
        muxerStarted = false;
        for (MediaCodec codec : new MediaCodec[]{videoCodec, audioCodec}) {
            if (codec != null) {
                try {
                    codec.stop();
                    codec.release();
                } catch (Exception e) {
                    Log.e("CodecFileWriter", "codec release error", e);
                }
            }
        }
    }
}
