/*
 * Plays a video from a file path or a URI on a SurfaceView and keeps a SeekBar in step with it.
 * setupPlayer attaches the listeners and the data source. The surface's creation then prepares the
 * player asynchronously, and onPrepared sets the SeekBar's max to the duration and starts
 * playback. While it plays, a Timer task copies the position to the SeekBar. start, pause, release
 * and the callbacks update playState and report it through PlayerListener.
 */
package com.duowan.groundhog.mctools.activity.web;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;

import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener,
		SurfaceHolder.Callback {
	private Context context;
	private MediaPlayer mediaPlayer;
	private String path;
	private Uri uri;
	private SurfaceHolder holder;
	private SurfaceView surfaceView;
	private SeekBar seekBar;
	/**
	 * While true, the progress task leaves the SeekBar alone, so a drag by the user is not
	 * overwritten.
	 */
	private boolean seeking;
	private PlayerListener listener;
	private TimerTask progressTask;
	// 0 idle, 1 playing, 2 paused, 4 error
	private int playState = 0;
	private Timer timer = new Timer();
	/**
	 * Set only after a data source is accepted. onPrepared and surfaceCreated check it before
	 * starting or preparing.
	 */
	private boolean playWhenReady = false;

	public VideoPlayer(Context context, SurfaceView sv, SeekBar sb, Uri uri) {
		this.context = context;
		this.uri = uri;
		seekBar = sb;
		surfaceView = sv;
		mediaPlayer = new MediaPlayer();
		setupPlayer();
	}

	public VideoPlayer(Context context, SurfaceView sv, SeekBar sb, String path) {
		this.context = context;
		this.path = path;
		seekBar = sb;
		surfaceView = sv;
		mediaPlayer = new MediaPlayer();
		setupPlayer();
	}

	private void notifyState(int playState, int errorCode, int extra) {
		if (listener != null) {
			listener.onStateChanged(playState, errorCode, extra);
		}
	}

	/**
	 * With neither a path nor a URI, this returns before setting a source, and playWhenReady stays
	 * false. It also stays false when setting the source throws.
	 */
	private void setupPlayer() {
		try {
			holder = surfaceView.getHolder();
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			holder.addCallback(this);
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnInfoListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			if (TextUtils.isEmpty(path) && uri == null) {
				return;
			}
			if (TextUtils.isEmpty(path)) {
				mediaPlayer.setDataSource(context, uri);
			} else {
				mediaPlayer.setDataSource(new FileInputStream(path).getFD());
			}
			playWhenReady = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created lazily and kept in progressTask, so the start and stop methods share one task.
	 */
	private TimerTask getBarTimerTask() {
		if (null == progressTask) {
			progressTask = new TimerTask() {
				@Override
				public void run() {
					if (!seeking && mediaPlayer != null) {
						mediaPlayer.getVideoHeight();
						seekBar.setProgress(mediaPlayer.getCurrentPosition());
					}
				}
			};
		}
		return progressTask;
	}

	/**
	 * A cancelled Timer or TimerTask cannot be scheduled again, so both are dropped here and
	 * startProgressUpdates builds new ones.
	 */
	private void stopProgressUpdates() {
		if (progressTask != null) {
			progressTask.cancel();
			progressTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void startProgressUpdates() {
		getBarTimerTask();
		if (timer == null) {
			timer = new Timer();
		}
		// Runs every 10 ms on the Timer's thread. The SeekBar works in milliseconds once
		// onPrepared sets its max to the duration.
		timer.schedule(progressTask, 0, 10);
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	/**
	 * Stops and resets the player, then prepares the new URI at once with the existing holder
	 * instead of waiting for a surface callback.
	 */
	public void setUri(Uri uri) {
		this.uri = uri;
		stopProgressUpdates();
		mediaPlayer.stop();
		mediaPlayer.reset();
		playWhenReady = false;
		try {
			mediaPlayer.setDataSource(context, this.uri);
			playWhenReady = true;
			startProgressUpdates();
			mediaPlayer.setDisplay(holder);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}

	public void setSeeking(boolean seeking) {
		this.seeking = seeking;
	}

	public int getPlayState() {
		return playState;
	}

	/**
	 * Resumes only from paused (2). From idle or error it does nothing, because the first playback
	 * is started by onPrepared.
	 */
	public void start() {
		if (mediaPlayer != null && playState == 2) {
			startProgressUpdates();
			mediaPlayer.start();
			playState = 1;
			notifyState(playState, 0, 0);
		}
	}

	public void pause() {
		if (mediaPlayer != null) {
			stopProgressUpdates();
			mediaPlayer.pause();
			playState = 2;
			notifyState(playState, 0, 0);
		}
	}

	public void release() {
		if (mediaPlayer != null) {
			stopProgressUpdates();
			mediaPlayer.release();
			mediaPlayer = null;
			playState = 0;
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// The percent is scaled to the SeekBar's range, e.g. max 60000 and 25% give 15000.
		seekBar.setSecondaryProgress((percent * seekBar.getMax()) / 100);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// At the end the player is paused (state 2) and rewound, so start replays from the
		// beginning.
		pause();
		mediaPlayer.seekTo(0);
		seekBar.setProgress(0);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		playState = 4;
		notifyState(playState, what, extra);
		// Returning false tells MediaPlayer the error was not handled, so it goes on to call
		// onCompletion.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		int videoWidth = mp.getVideoWidth();
		int videoHeight = mp.getVideoHeight();
		if (null != listener) {
			listener.onVideoSizeChanged(videoWidth, videoHeight);
		}

		if (playWhenReady) {
			// Stopping first drops any timer and task that setUri started, because scheduling the
			// same TimerTask twice throws.
			stopProgressUpdates();
			startProgressUpdates();
			seekBar.setMax(mediaPlayer.getDuration());
			mediaPlayer.start();
			playState = 1;
			notifyState(playState, 0, 0);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A surface created while paused gets the display reattached and resumes playback instead
		// of preparing again.
		if (playState == 2) {
			mediaPlayer.setDisplay(this.holder);
			start();
			return;
		}
		try {
			mediaPlayer.setDisplay(this.holder);
			if (playWhenReady) {
				mediaPlayer.prepareAsync();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public interface PlayerListener {
		public void onVideoSizeChanged(int width, int height);

		public void onStateChanged(int state, int exception, int param);
	}
}
