/*
 * Wraps an Android MediaPlayer that renders into a SurfaceView and drives a SeekBar, keeping its
 * own state code and reporting each change through PlaybackListener. A constructor sets the data
 * source from a local path or a URI. open and reopen prepare a URI asynchronously, and onPrepared
 * applies any saved seek position and then either starts playback or leaves the player paused. A
 * Timer task copies the current position into the seek bar every 10 ms unless the user is seeking,
 * and buffering updates set the secondary progress. Surface callbacks attach and detach the
 * display, pausing playback when the surface goes away and resuming it when the surface returns.
 */
package com.duowan.groundhog.mctools.activity.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;

import com.selbezo.util.NetToolUtil;

import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, SurfaceHolder.Callback, MediaPlayer.OnInfoListener,
        MediaPlayer.OnSeekCompleteListener {

    //视频播放器状态：0 无状态，1 准备中，2 准备好，3 播放中，4 暂停，6 错误，7 播放完成
    private int state = 0;

    private Context context;
    private MediaPlayer mediaPlayer;
    /**
     * A cancelled java.util.Timer cannot take new tasks, so cancelTimers nulls this field and
     * startProgressTimer always builds a fresh Timer.
     */
    private Timer timer = new Timer();
    /**
     * Set by the caller while the seek bar is dragged, so the progress task does not overwrite the
     * thumb position.
     */
    private boolean seeking;
    private TimerTask progressTask;
    private boolean surfaceReady = false;
    /**
     * Marks playback paused only because the surface was missing, so surfaceCreated knows to
     * resume it.
     */
    private boolean resumeAfterSurface = false;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private SeekBar seekBar;
    private Uri uri;
    private String path;
    /**
     * autoPlay is a one-shot request that onPrepared consumes. seekPosition is the millisecond
     * offset to restore after the next prepare, with 0 meaning none.
     */
    private boolean autoPlay = false;
    private int seekPosition = 0;
    private PlaybackListener playbackListener;
    private PlaybackNetworkCallback networkCallback;

    /**
     * 从网络视频构造播放器
     *
     * @param context
     * @param surfaceView
     * @param seekBar
     * @param targetUri
     */
    public VideoPlayer(final Context context, final SurfaceView surfaceView, final SeekBar seekBar, final Uri targetUri) {
        this.context = context;
        uri = targetUri;
        this.seekBar = seekBar;
        this.surfaceView = surfaceView;
        mediaPlayer = new MediaPlayer();
        setupPlayer();
    }

    /**
     * 从本地视频构造播放器
     *
     * @param context
     * @param surfaceView
     * @param seekBar
     * @param path
     */
    public VideoPlayer(final Context context, final SurfaceView surfaceView, final SeekBar seekBar, final String path) {
        this.context = context;
        this.path = path;
        this.seekBar = seekBar;
        this.surfaceView = surfaceView;
        mediaPlayer = new MediaPlayer();
        setupPlayer();
    }

    /**
     * 设置回调
     *
     * @param listener
     */
    public void setPlaybackListener(PlaybackListener listener) {
        this.playbackListener = listener;
    }

    private void notifyState(int state, int what, int extra) {
        if (playbackListener != null) {
            playbackListener.onStateChanged(state, what, extra);
        }
    }

    /**
     * Resets the player before setting the source, and a non-empty local path wins over the URI.
     * Any exception is printed and swallowed, leaving the state at 0.
     */
    private void setupPlayer() {
        try {
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            surfaceHolder.addCallback(this);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (!TextUtils.isEmpty(path) || uri != null) {
                if (TextUtils.isEmpty(path)) {
                    mediaPlayer.setDataSource(context, uri);
                } else {
                    FileInputStream inputStream = new FileInputStream(path);
                    try {
                        mediaPlayer.setDataSource(inputStream.getFD());
                    } finally {
                        // Runs even when setDataSource throws, so the stream is always closed.
                        inputStream.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelTimers() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void startProgressTimer() {
        if (progressTask != null) {
            progressTask.cancel();
        }

        progressTask = new TimerTask() {
            @Override
            public void run() {
                if (seeking || mediaPlayer == null) {
                    return;
                }
                mediaPlayer.getVideoHeight();
                seekBar.setProgress(mediaPlayer.getCurrentPosition());
            }
        };

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Delay 0 and period 10 ms. The seek bar's scale is milliseconds because onPrepared sets
        // its max to the duration.
        timer.schedule(progressTask, 0, 10);
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setSeeking(boolean seeking) {
        this.seeking = seeking;
    }

    public int getState() {
        return state;
    }

    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * @param uri      视频地址
     * @param autoPlay 打开后是否自动播放
     * @param clear    是否清除上次播放位置
     */
    public void reopen(Uri uri, boolean autoPlay, boolean clear) {
        // A position is saved only when clear is false and the player is playing or paused (states
        // 3 or 4). For example, paused at 42000 ms, reopen(uri, true, false) seeks back to 42000
        // after prepare and then resumes.
        if (!clear && (state == 4 || state == 3) && mediaPlayer != null) {
            seekPosition = mediaPlayer.getCurrentPosition();
        } else {
            seekPosition = 0;
        }
        this.autoPlay = autoPlay;
        reset();
        open(uri);
    }

    /**
     * setDataSource needs the player to be idle, as reset leaves it, and reopen calls reset first.
     * If no surface exists yet, the display is attached later by surfaceCreated. Any failure
     * reports state 6 with MEDIA_ERROR_UNKNOWN.
     */
    public void open(Uri uri) {
        this.uri = uri;
        try {
            mediaPlayer.setDataSource(context, this.uri);
            cancelTimers();
            startProgressTimer();
            if (surfaceReady) {
                mediaPlayer.setDisplay(surfaceHolder);
            }

            mediaPlayer.prepareAsync();
            state = 1;
            notifyState(state, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            state = 6;
            notifyState(state, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Stops the timers, returns the player to idle and clears the URI, and the listener sees state
     * 0.
     */
    public void reset() {
        cancelTimers();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
        }
        uri = null;
        state = 0;
        notifyState(state, 0, 0);
    }

    /**
     * 手动播放/恢复
     */
    public void resume() {
        // Playback may start when a seek position is pending, Wi-Fi is connected or the network
        // callback allows it. networkCallback must be set by the time the first two fail. Only the
        // prepared (2) or paused (4) states start playback, and other states are left as they are
        // without notice.
        if (seekPosition != 0 || NetToolUtil.isWifiConnected(context) || networkCallback.isPlaybackAllowed()) {
            Log.i("nadiee", "resumePlayback mState:" + state);
            if (mediaPlayer != null && (state == 4 || state == 2)) {
                Log.i("nadiee", "resumePlayback -1");
                cancelTimers();
                startProgressTimer();
                mediaPlayer.start();
                state = 3;
                notifyState(state, 0, 0);
            }
        } else {
            networkCallback.onPlaybackBlocked();
        }
    }

    /**
     * 手动暂停播放
     */
    public void pause() {
        // Accepts playing (3), prepared (2) and completed (7) and turns each into paused (4). This
        // lets a finished video be restarted through resume.
        if (mediaPlayer == null || (state != 3 && state != 2 && state != 7)) {
            return;
        }
        cancelTimers();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        state = 4;
        notifyState(state, 0, 0);
    }

    /**
     * After release, mediaPlayer is null and the surface callbacks are detached. The state code is
     * left as it was.
     */
    public void release() {
        if (mediaPlayer != null) {
            cancelTimers();
            if (surfaceHolder != null) {
                surfaceHolder.removeCallback(this);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Multiplies before dividing so integer math keeps precision: with max 120000 ms and 25
        // percent buffered, the secondary progress is 30000.
        int slider = seekBar.getMax() * percent / 100;
        seekBar.setSecondaryProgress(slider);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The listener sees 7 and then 4 from pause, after which the player and seek bar are
        // rewound to 0.
        state = 7;
        notifyState(state, 0, 0);
        pause();
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(0);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int width = mp.getVideoWidth();
        int height = mp.getVideoHeight();
        if (playbackListener != null) {
            // The video size is reported before the prepared state, so the listener can size the
            // view first.
            playbackListener.onVideoSizeChanged(width, height);
        }

        cancelTimers();
        if (seekBar != null) {
            startProgressTimer();
            seekBar.setMax(mediaPlayer.getDuration());
        }
        state = 2;
        notifyState(state, 0, 0);

        Log.i("nadiee", "mSeekPosition : " + seekPosition + ", mAutoPlayIfPrepared:" + autoPlay + ", mSurfaceReady:" + surfaceReady);
        if (seekPosition != 0) {
            mediaPlayer.seekTo(seekPosition);
            seekPosition = 0;
        }
        // autoPlay is consumed even when the surface is not ready. The player is then paused and
        // marked so that surfaceCreated starts it.
        if (autoPlay) {
            autoPlay = false;
            if (surfaceReady) {
                resume();
            } else {
                pause();
                resumeAfterSurface = true;
            }
        } else {
            // Without autoPlay the prepared player moves to paused (4), which resume accepts.
            pause();
        }
    }

    /**
     * 播放过程中出现错误
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = 6;
        notifyState(state, what, extra);
        // Returning false makes MediaPlayer call onCompletion as well, so the listener sees 6,
        // then 7, then 4.
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        mediaPlayer.setDisplay(surfaceHolder);
        // Resumes only playback that surfaceDestroyed paused or that autoPlay left for the surface.
        if (state == 4 && resumeAfterSurface) {
            resume();
        }
        resumeAfterSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        mediaPlayer.setDisplay(null);
        // Only a playing video is paused and marked for resume. A video that was already paused
        // stays paused when the surface returns.
        if (state == 3) {
            resumeAfterSurface = true;
            pause();
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    public interface PlaybackListener {
        void onVideoSizeChanged(int width, int height);

        void onStateChanged(int state, int what, int extra);
    }

    /**
     * isPlaybackAllowed is consulted only when no seek position is pending and Wi-Fi is not
     * connected. Otherwise onPlaybackBlocked is called instead of playing.
     */
    interface PlaybackNetworkCallback {
        boolean isPlaybackAllowed();

        void onPlaybackBlocked();
    }

    public void setNetworkCallback(PlaybackNetworkCallback callback) {
        this.networkCallback = callback;
    }
}
