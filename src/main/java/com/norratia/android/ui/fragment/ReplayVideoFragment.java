/*
 * Plays a replay video, with an optional separate voice track, in a TextureView added to the
 * player layout. onResume builds fresh MediaPlayers, wraps them in a ReplayPlayerControl and
 * starts preparing; onStop saves the position and releases them. Playback may start only when the
 * players are prepared and the view's surface exists, and these two events can arrive in either
 * order. Each event is therefore posted to PlaybackHandler, which keeps one flag per condition and
 * starts playback once both are set.
 */
package com.norratia.android.ui.fragment;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norratia.android.Analytics;
import com.norratia.android.Norratia;
import com.norratia.android.server.model.intents.ReplayVideoPlayerIntentModel;
import com.norratia.android.ui.ReplayActivity;
import com.norratia.android.ui.playback.ReplayPlayerControl;
import com.norratia.android.ui.dialog.MessageDialog;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.views.AspectRatioTextureView;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.ref.WeakReference;

import app.media.util.MediaUtils;

public final class ReplayVideoFragment extends PlayerFragment
  implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener
{
  /**
   * Created with the fragment, so messages run on the looper of the constructing thread, and every
   * start or reset decision is taken there in the order sent.
   */
  private Handler handler = new PlaybackHandler(this);
  private MediaPlayer mediaPlayer;
  private ReplayPlayerControl playbackController;
  private ReplayVideoPlayerIntentModel replayModel;
  /**
   * Set in onStop and cleared by the next start attempt; while it is true, the handler skips
   * calling start.
   */
  private boolean stopped = false;
  private AspectRatioTextureView videoView;
  /**
   * Surface currently given to the video player; each start replaces it and releases the old one,
   * and onStop releases it.
   */
  private Surface surface = null;
  /**
   * Stays null when the replay has no voice_uri; the controller is given it either way.
   */
  private MediaPlayer voiceMediaPlayer = null;

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
  {
    View view = super.onCreateView(inflater, container, bundle);
    this.videoView = new AspectRatioTextureView(getHostActivity());
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
    this.videoView.setLayoutParams(layoutParams);
    this.videoContainer.addView(this.videoView);
    this.videoView.setSurfaceTextureListener(this);
    Bundle args = getArguments();
    // The arguments must hold the replay model as JSON under "serialized", which Gson maps onto
    // ReplayVideoPlayerIntentModel.
    this.replayModel = new Gson().fromJson(args.getString("serialized"), ReplayVideoPlayerIntentModel.class);
    // Without a video URI, a message dialog is shown and the loading view is left visible.
    if (this.replayModel.video_uri == null)
    {
      new MessageDialog().setMessage(MediaUtils.getStringResource("norratiaNoVideoAvailable")).show(getHostActivity().getSupportFragmentManager(), "");
    }
    else
    {
      this.loadingView.setVisibility(View.GONE);
      this.mediaController.disableToggleFullscreen();
    }
    return view;
  }

  @Override
  public final void onPause()
  {
    super.onPause();
    // Detaching the listener stops surface callbacks while paused; onResume attaches it again and
    // reports the current surface state itself.
    if (this.videoView != null)
      this.videoView.setSurfaceTextureListener(null);
  }

  @Override
  public final void onBufferingUpdate(MediaPlayer player, int percent)
  {
    // The percent is not used; the media controller redraws progress from the player.
    this.mediaController.setProgress();
  }

  @Override
  public final void onCompletion(MediaPlayer player)
  {
    // Both players share these listeners, so this runs when either one completes. The host is then
    // sent back unless a back press is already in progress, and the host must be a ReplayActivity.
    this.playbackController.onCompletion();
    ReplayActivity replayActivity = (ReplayActivity)getHostActivity();
    if (!replayActivity.getBackPressed())
      replayActivity.onBackPressed();
  }

  @Override
  public final boolean onError(MediaPlayer player, int what, int extra)
  {
    // The controller decides from the what code whether the error is handled; by MediaPlayer's
    // contract, returning false makes it call onCompletion as well.
    return this.playbackController.onError(what);
  }

  @Override
  public final boolean onInfo(MediaPlayer player, int what, int extra)
  {
    // Buffering end falls through to hide the loading view.
    switch (what)
    {
    default:
      // Returning false in every case means info events are only observed, never marked as
      // handled.
      return false;
    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
      UrlBuilder.showLoading(this.videoContainer);
      return false;
    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
    }
    UrlBuilder.hideLoading(this.videoContainer);
    return false;
  }

  @Override
  public final void onPrepared(MediaPlayer player)
  {
    // Both players report here, and message 1 is sent only once the controller reports itself
    // prepared.
    this.playbackController.onPlayerPrepared(player);
    if (this.playbackController.isPrepared())
      this.handler.sendEmptyMessage(1);
  }

  @Override
  public final void onSeekComplete(MediaPlayer player)
  {
    this.playbackController.onSeekComplete();
    this.mediaController.setProgress();
  }

  @Override
  public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
  {
    // Surface callbacks only post messages, so the surface flag changes on the handler's thread in
    // sequence with the player messages.
    this.handler.sendEmptyMessage(2);
  }

  @Override
  public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
  {
    this.handler.sendEmptyMessage(3);
    // Returning true lets the TextureView release the SurfaceTexture itself after this call.
    return true;
  }

  @Override
  public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
  {
  }

  @Override
  public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
  {
  }

  @Override
  public final void onVideoSizeChanged(MediaPlayer player, int width, int height)
  {
    // Keeps the view's shape matched to the decoded video; for example, 1280 by 720 gives a 16:9
    // view.
    this.videoView.setAspectRatio(width, height);
  }

  @Override
  public final void onResume()
  {
    super.onResume();
    if (this.videoView != null)
    {
      this.videoView.setSurfaceTextureListener(this);
      // The players below are new, so an earlier player's prepared flag is cleared first.
      this.handler.sendEmptyMessage(4);
      // A surface that already exists produces no new onSurfaceTextureAvailable, so its state is
      // reported here. For example, when resuming with the view still available, message 2 sets
      // surfaceReady and playback then waits only for message 1.
      this.handler.sendEmptyMessage(this.videoView.isAvailable() ? 2 : 3);
    }
    // The players are recreated on every resume because onStop releases them.
    this.mediaPlayer = new MediaPlayer();
    this.mediaPlayer.setOnBufferingUpdateListener(this);
    this.mediaPlayer.setOnCompletionListener(this);
    this.mediaPlayer.setOnErrorListener(this);
    this.mediaPlayer.setOnInfoListener(this);
    this.mediaPlayer.setOnPreparedListener(this);
    this.mediaPlayer.setOnSeekCompleteListener(this);
    this.mediaPlayer.setOnVideoSizeChangedListener(this);
    if (this.replayModel.voice_uri != null)
    {
      this.voiceMediaPlayer = new MediaPlayer();
      this.voiceMediaPlayer.setOnBufferingUpdateListener(this);
      this.voiceMediaPlayer.setOnCompletionListener(this);
      this.voiceMediaPlayer.setOnErrorListener(this);
      this.voiceMediaPlayer.setOnInfoListener(this);
      this.voiceMediaPlayer.setOnPreparedListener(this);
      this.voiceMediaPlayer.setOnSeekCompleteListener(this);
      this.voiceMediaPlayer.setOnVideoSizeChangedListener(this);
    }
    this.playbackController = new ReplayPlayerControl(this.mediaPlayer, this.voiceMediaPlayer);
    this.mediaController.setMediaPlayer(this.playbackController);
    this.mediaController.setEnabled(true);
    try
    {
      // Both sources are set before prepare; onPrepared then drives the handler. Exceptions from
      // either step are only logged, and the method returns.
      this.playbackController.setDataSource(this.replayModel.video_uri, this.replayModel.voice_uri);
      this.playbackController.prepare();
      return;
    }
    catch (IllegalStateException illegalStateException)
    {
      Norratia.Logger.error("Media player source could not be set.");
      illegalStateException.printStackTrace();
      return;
    }
    catch (IOException ioException)
    {
      Norratia.Logger.error("Video data could not be read.");
      ioException.printStackTrace();
    }
  }

  @Override
  public final void onStop()
  {
    super.onStop();
    if (this.mediaController != null)
      this.mediaController.removeHandlerMessages();
    if (this.playbackController != null)
    {
      // The position is saved before release so startPlaybackIfReady can seek back to it after the
      // next resume.
      this.currentPosition = this.playbackController.getCurrentPosition();
      this.playbackController.pause();
      this.playbackController.release();
      this.playbackController = null;
      if (this.mediaPlayer != null)
      {
        // Clearing the listeners stops any later callbacks from the released players reaching this
        // fragment.
        this.mediaPlayer.setOnBufferingUpdateListener(null);
        this.mediaPlayer.setOnCompletionListener(null);
        this.mediaPlayer.setOnErrorListener(null);
        this.mediaPlayer.setOnInfoListener(null);
        this.mediaPlayer.setOnPreparedListener(null);
        this.mediaPlayer.setOnSeekCompleteListener(null);
        this.mediaPlayer.setOnVideoSizeChangedListener(null);
      }
      this.mediaPlayer = null;
      if (this.voiceMediaPlayer != null)
      {
        this.voiceMediaPlayer.setOnBufferingUpdateListener(null);
        this.voiceMediaPlayer.setOnCompletionListener(null);
        this.voiceMediaPlayer.setOnErrorListener(null);
        this.voiceMediaPlayer.setOnInfoListener(null);
        this.voiceMediaPlayer.setOnPreparedListener(null);
        this.voiceMediaPlayer.setOnSeekCompleteListener(null);
        this.voiceMediaPlayer.setOnVideoSizeChangedListener(null);
      }
      this.voiceMediaPlayer = null;
      if (this.surface != null)
      {
        this.surface.release();
        this.surface = null;
      }
      // Message 4 clears the prepared flag, so the next resume needs a new onPrepared before
      // playback can start; surfaceReady is left as it is.
      this.handler.sendEmptyMessage(4);
    }
    this.stopped = true;
  }

  // Messages: 0 resets, 1 player prepared, 2 surface available, 3 surface destroyed, 4 player released
  static final class PlaybackHandler extends Handler
  {
    private boolean mediaPrepared = false;
    /**
     * Held weakly so that queued messages do not keep the fragment reachable.
     */
    private final WeakReference<ReplayVideoFragment> owner;
    private boolean surfaceReady = false;

    PlaybackHandler(ReplayVideoFragment fragment)
    {
      this.owner = new WeakReference(fragment);
    }

    // Starts playback once both the player is prepared and the surface is available
    private void startPlaybackIfReady()
    {
      ReplayVideoFragment fragment = this.owner.get();
      // All four conditions must hold. For example, with mediaPrepared true but the surface
      // destroyed by message 3, nothing happens until message 2 arrives again.
      if ((this.mediaPrepared) && (this.surfaceReady) && (fragment.playbackController != null) && (fragment.videoView.getSurfaceTexture() != null))
      {
        try
        {
          // A new Surface is wrapped around the current texture each time and set before the old
          // one is released. If this throws, the steps below still run, so playback goes on with
          // sound only.
          Surface surface = new Surface(fragment.videoView.getSurfaceTexture());
          fragment.mediaPlayer.setSurface(surface);
          if (fragment.surface != null)
            fragment.surface.release();
          fragment.surface = surface;
        }
        catch (Throwable throwable)
        {
          Norratia.Logger.error("Couldn't set the MediaPlayer surface, audio playback only, for now.");
          throwable.printStackTrace();
        }
        // A saved position of 0 starts from the beginning without a seek.
        if (fragment.currentPosition > 0)
          fragment.playbackController.seekTo(fragment.currentPosition);
        // Even when start is skipped after onStop, the media controller is still shown and the
        // flag is reset for the next attempt.
        if (!fragment.stopped)
          fragment.playbackController.start();
        fragment.stopped = false;
        fragment.mediaController.show();
        Analytics.track(2);
      }
    }

    @Override
    public final void handleMessage(Message message)
    {
      Norratia.Logger.debug("handleMessage with msg.what: " + message.what);
      switch (message.what)
      {
      // Messages with any other what value are ignored.
      default:
        return;
      case 0:
        this.mediaPrepared = false;
        this.surfaceReady = false;
        return;
      case 1:
        this.mediaPrepared = true;
        startPlaybackIfReady();
        return;
      case 2:
        this.surfaceReady = true;
        startPlaybackIfReady();
        return;
      case 3:
        this.surfaceReady = false;
        return;
      case 4:
      }
      // Message 4 resets only the prepared flag, unlike 0, which also clears the surface flag.
      this.mediaPrepared = false;
    }
  }
}
