/*
 * Drives a video MediaPlayer and an optional second MediaPlayer holding a separate audio track as
 * one playback control, tracking a MediaPlayer-style state in its own field. The expected order is
 * setDataSource in IDLE, then prepare, then onPlayerPrepared for each player until the control
 * reaches PREPARED; after that start, pause and seekTo act on both players. A call made in a state
 * that does not allow it is logged and turns the state to ERROR without reaching the players, and
 * reset returns the control to IDLE. After start and seek, a delayed seek realigns the audio with
 * the video.
 */
package com.norratia.android.ui.playback;

import android.media.MediaPlayer;
import android.os.Handler;

import com.norratia.android.Norratia;

import java.io.IOException;

public final class ReplayPlayerControl implements PlaybackControl
{
   private MediaPlayer videoPlayer;
   private MediaPlayer audioPlayer = null;
   /**
    * Set only when an audio player is passed in, and cleared for good if setDataSource gets no
    * audio path; from then on each method works on the video player alone.
    */
   private boolean hasAudioPlayer = false;
   private ReplayPlayerControl.ReplayPlayerState state;
   /**
    * Each flag is set by that player's prepared callback, and both are cleared once PREPARED is
    * reached, so the next preparation counts afresh.
    */
   private boolean videoPrepared;
   private boolean audioPrepared;

   public ReplayPlayerControl(MediaPlayer videoPlayer, MediaPlayer audioPlayer)
   {
      this.state = ReplayPlayerControl.ReplayPlayerState.IDLE;
      this.videoPrepared = false;
      this.audioPrepared = false;
      this.videoPlayer = videoPlayer;
      this.audioPlayer = audioPlayer;
      if(this.audioPlayer != null)
         this.hasAudioPlayer = true;
   }

   // Moves the audio player to the video position shortly after a start or seek.
   private void syncAudioPosition()
   {
      synchronized(this)
      {
         if(this.hasAudioPlayer)
         {
            final ReplayPlayerControl control = this;
            // new Handler() posts to the Looper of the calling thread, so this must run on a
            // thread that has one.
            new Handler().postDelayed(new Runnable()
            {
               @Override
               public final void run()
               {
                  // The state is checked when the task fires, 100 ms later, and the video position
                  // is read at that moment. A seekTo while PAUSED therefore leaves the audio where
                  // it was until the next start realigns it.
                  if(control.state == ReplayPlayerState.STARTED)
                     control.audioPlayer.seekTo(control.videoPlayer.getCurrentPosition());
               }
            }, 100L);
         }
      }
   }

   public final void onPlayerPrepared(MediaPlayer player)
   {
      synchronized(this)
      {
         // A player that is neither of the two sets no flag.
         if(player == this.videoPlayer)
            this.videoPrepared = true;
         if(player == this.audioPlayer)
            this.audioPrepared = true;

         // prepared once the video player and, if there is one, the audio player are ready
         if(this.videoPrepared && (this.audioPrepared || !this.hasAudioPlayer))
         {
            // Example with audio: the video callback sets only videoPrepared, and the audio
            // callback then completes the pair and reaches this line. Without audio, the video
            // callback alone is enough.
            this.state = ReplayPlayerState.PREPARED;
            this.videoPrepared = false;
            this.audioPrepared = false;
         }
      }
   }

   public final void setDataSource(String videoPath, String audioPath) throws IOException
   {
      synchronized(this)
      {
         Norratia.Logger.debug("ReplayPlayerControl", "setDataSource(" + videoPath + ")");
         if(this.state == ReplayPlayerState.IDLE)
         {
            // The state moves before the player calls, so an IOException from either player
            // propagates with the control left at INITIALIZED.
            this.state = ReplayPlayerState.INITIALIZED;
            this.videoPlayer.setDataSource(videoPath);
            if(this.hasAudioPlayer)
            {
               // Once dropped, the audio player does not come back after reset; later sources play
               // the video player only.
               if(audioPath != null)
               {
                  this.audioPlayer.setDataSource(audioPath);
               }
               else
               {
                  // no separate audio track, so the audio player is dropped
                  this.audioPlayer.release();
                  this.audioPlayer = null;
                  this.hasAudioPlayer = false;
               }
            }
         }
         else
         {
            // Any state other than IDLE, for example a second call without reset, logs and moves
            // to ERROR without touching either player.
            Norratia.Logger.error("ReplayPlayerControl", "Could not set data source in state " + this.state + "!");
            this.state = ReplayPlayerState.ERROR;
         }
      }
   }

   @Override
   public final boolean isCompleted()
   {
      boolean completed;
      synchronized(this)
      {
         completed = this.state == ReplayPlayerState.COMPLETED;
      }
      return completed;
   }

   // Any error code other than 1 puts the control into the error state.
   public final boolean onError(int what)
   {
      synchronized(this)
      {
         if(what != 1)
         {
            this.state = ReplayPlayerState.ERROR;
            return false;
         }
      }
      return true;
   }

   public final void release()
   {
      synchronized(this)
      {
         // END is refused by setDataSource, prepare, start, pause and seekTo, so each of them logs
         // and switches to ERROR after release.
         this.state = ReplayPlayerState.END;
         this.videoPlayer.release();
         // The flag is used rather than a null check because the audio player may already have
         // been released and set to null in setDataSource.
         if(this.hasAudioPlayer)
            this.audioPlayer.release();
      }
   }

   public final void reset()
   {
      synchronized(this)
      {
         // IDLE is the only state in which setDataSource is accepted again. The prepared flags
         // are not touched here.
         this.state = ReplayPlayerState.IDLE;
         this.videoPlayer.reset();
         if(this.hasAudioPlayer)
            this.audioPlayer.reset();
      }
   }

   @Override
   public final boolean canPause()
   {
      boolean pausable;
      synchronized(this)
      {
         pausable = this.state == ReplayPlayerState.STARTED || this.state == ReplayPlayerState.PAUSED || this.state == ReplayPlayerState.COMPLETED;
      }
      return pausable;
   }

   @Override
   public final boolean canSeekBackward()
   {
      // Seeking is offered in both directions in every state; seekTo itself rejects the states
      // where it cannot seek.
      return true;
   }

   @Override
   public final boolean canSeekForward()
   {
      return true;
   }

   public final void prepare()
   {
      synchronized(this)
      {
         Norratia.Logger.debug("ReplayPlayerControl", "prepareAsync()");
         // Only INITIALIZED and STOPPED allow preparation. PREPARED is reached later through
         // onPlayerPrepared, not here.
         if(this.state != ReplayPlayerState.INITIALIZED && this.state != ReplayPlayerState.STOPPED)
         {
            Norratia.Logger.error("ReplayPlayerControl", "Could not call prepareAsync() in state " + this.state + "!");
            this.state = ReplayPlayerState.ERROR;
         }
         else
         {
            this.state = ReplayPlayerState.PREPARING;
            // Both players prepare asynchronously and in parallel; neither counts as ready until
            // its own callback reaches onPlayerPrepared.
            this.videoPlayer.prepareAsync();
            if(this.hasAudioPlayer)
               this.audioPlayer.prepareAsync();
         }
      }
   }

   public final boolean isPrepared()
   {
      // True from the callback that completes the pair until the next change of state, such as
      // start.
      return this.state == ReplayPlayerState.PREPARED;
   }

   public final void onCompletion()
   {
      synchronized(this)
      {
         // COMPLETED is still accepted by start, pause and seekTo, so a finished replay can be
         // played or scrubbed again.
         this.state = ReplayPlayerState.COMPLETED;
      }
   }

   public final void onSeekComplete()
   {
      synchronized(this)
      {
         Norratia.Logger.debug("ReplayPlayerControl", "onSeekComplete");
      }
   }

   @Override
   public final int getAudioSessionId()
   {
      return 0;
   }

   @Override
   public final int getBufferPercentage()
   {
      // Reported as fully buffered in every state.
      return 100;
   }

   @Override
   public final int getCurrentPosition()
   {
      int position;
      synchronized(this)
      {
         // Only ERROR is refused, with -1. In every other state the video player's position is
         // returned, and it is also the position the audio is aligned to.
         if(this.state == ReplayPlayerState.ERROR)
         {
            Norratia.Logger.error("ReplayPlayerControl", "Could not get current position in state " + this.state + "!");
            return -1;
         }
         position = this.videoPlayer.getCurrentPosition();
      }
      return position;
   }

   @Override
   public final int getDuration()
   {
      synchronized(this)
      {
         // The duration comes from the video player alone, and only in states where a source has
         // been prepared; any other state yields -1.
         if(ReplayPlayerState.PREPARED == this.state || this.state == ReplayPlayerState.STARTED || this.state == ReplayPlayerState.PAUSED || this.state == ReplayPlayerState.STOPPED || this.state == ReplayPlayerState.COMPLETED)
            return this.videoPlayer.getDuration();
         else {
            Norratia.Logger.error("ReplayPlayerControl", "Could not get duration in state " + this.state + "!");
            return -1;
         }
      }
   }

   @Override
   public final boolean isPlaying()
   {
      boolean playing;
      synchronized(this)
      {
         playing = this.state == ReplayPlayerState.STARTED;
      }
      return playing;
   }

   @Override
   public final void pause()
   {
      synchronized(this)
      {
         Norratia.Logger.debug("ReplayPlayerControl", "pause()");
         // COMPLETED counts as pausable, which matches canPause.
         if(this.state != ReplayPlayerState.STARTED && this.state != ReplayPlayerState.PAUSED && this.state != ReplayPlayerState.COMPLETED)
         {
            Norratia.Logger.error("ReplayPlayerControl", "Could not pause playback in state " + this.state + "!");
            this.state = ReplayPlayerState.ERROR;
         }
         else
         {
            this.state = ReplayPlayerState.PAUSED;
            this.videoPlayer.pause();
            if(this.hasAudioPlayer)
               this.audioPlayer.pause();
         }
      }
   }

   @Override
   public final void seekTo(int msec)
   {
      synchronized(this)
      {
         Norratia.Logger.debug("ReplayPlayerControl", "seekTo(" + msec + ")");
         if(this.state != ReplayPlayerState.PREPARED && this.state != ReplayPlayerState.STARTED && this.state != ReplayPlayerState.PAUSED && this.state != ReplayPlayerState.COMPLETED)
         {
            Norratia.Logger.error("ReplayPlayerControl", "Could not seek in state " + this.state + "!");
            this.state = ReplayPlayerState.ERROR;
         }
         else
         {
            // Only the video is sought directly. The audio follows through the delayed sync, and
            // only if the control is STARTED when that sync runs.
            this.videoPlayer.seekTo(msec);
            if(this.hasAudioPlayer)
               this.syncAudioPosition();
         }
      }
   }

   @Override
   public final void start()
   {
      synchronized(this)
      {
         Norratia.Logger.debug("ReplayPlayerControl", "start()");
         ReplayPlayerState newState;
         if(this.state != ReplayPlayerState.PREPARED && this.state != ReplayPlayerState.STARTED && this.state != ReplayPlayerState.PAUSED && this.state != ReplayPlayerState.COMPLETED)
         {
            Norratia.Logger.error("ReplayPlayerControl", "Could not start playback in state " + this.state + "!");
            newState = ReplayPlayerState.ERROR;
         }
         else
         {
            // The audio starts right after the video, and syncAudioPosition then moves it to the
            // video position 100 ms later.
            this.videoPlayer.start();
            if(this.hasAudioPlayer)
            {
               this.audioPlayer.start();
               this.syncAudioPosition();
            }
            newState = ReplayPlayerState.STARTED;
         }
         // The state is set in the same locked block that schedules the sync, so the task, which
         // runs 100 ms later, reads STARTED.
         this.state = newState;
      }
   }

   /**
    * The control moves between these states itself and never reads the state of either player.
    */
   enum ReplayPlayerState
   {
      IDLE,
      INITIALIZED,
      PREPARING,
      PREPARED,
      STARTED,
      STOPPED,
      PAUSED,
      COMPLETED,
      ERROR,
      END;

      private static final ReplayPlayerControl.ReplayPlayerState[] ALL_STATES;

      static {
    	  ALL_STATES = new ReplayPlayerControl.ReplayPlayerState[]{IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, STOPPED, PAUSED, COMPLETED, ERROR, END};
      }
   }
}
