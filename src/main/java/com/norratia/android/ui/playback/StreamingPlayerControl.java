/*
 * Wraps a single MediaPlayer and keeps its own copy of a MediaPlayer-style state, so checks never
 * query the player. The expected order is setDataSource in IDLE, then prepare; the player's
 * prepared, completion and buffering events must be reported through onPrepared, onCompletion and
 * setBufferPercentage. Start, pause and seekTo then act on the player. A call made in a state that
 * does not allow it is logged and turns the state to ERROR without touching the player, and reset
 * is the way back to IDLE.
 */
package com.norratia.android.ui.playback;

import android.media.MediaPlayer;

import com.norratia.android.Norratia;

import java.io.IOException;

public final class StreamingPlayerControl implements PlaybackControl
{
   private MediaPlayer mediaPlayer;
   private StreamingPlayerControl.StreamingPlayerState state;
   /**
    * Holds whatever setBufferPercentage stored last, starting at 0. Neither reset nor a new source
    * clears it.
    */
   private int bufferPercentage;

   public StreamingPlayerControl(MediaPlayer mp)
   {
      this.state = StreamingPlayerControl.StreamingPlayerState.IDLE;
      this.bufferPercentage = 0;
      this.mediaPlayer = mp;
   }

   public final void setBufferPercentage(int percent)
   {
      this.bufferPercentage = percent;
   }

   public final void setDataSource(String path) throws IOException
   {
      synchronized(this)
      {
         Norratia.Logger.debug("StreamingPlayerControl", "setDataSource(" + path + ")");
         if(this.state == StreamingPlayerState.IDLE)
         {
            // The state changes before the player call, so an IOException propagates with the
            // control left at INITIALIZED.
            this.state = StreamingPlayerState.INITIALIZED;
            this.mediaPlayer.setDataSource(path);
         }
         else
         {
            Norratia.Logger.error("StreamingPlayerControl", "Could not set data source in state " + this.state + "!");
            this.state = StreamingPlayerState.ERROR;
         }
      }
   }

   @Override
   public final boolean isCompleted()
   {
      boolean completed;
      synchronized(this)
      {
         completed = this.state == StreamingPlayerState.COMPLETED;
      }
      return completed;
   }

   public final void prepare()
   {
      synchronized(this)
      {
         Norratia.Logger.debug("StreamingPlayerControl", "prepareAsync()");
         // Only INITIALIZED and STOPPED allow preparation. PREPARED arrives later through
         // onPrepared.
         if(this.state != StreamingPlayerState.INITIALIZED && this.state != StreamingPlayerState.STOPPED)
         {
            Norratia.Logger.error("StreamingPlayerControl", "Could not call prepareAsync() in state " + this.state + "!");
            this.state = StreamingPlayerState.ERROR;
         }
         else
         {
            this.state = StreamingPlayerState.PREPARING;
            this.mediaPlayer.prepareAsync();
         }
      }
   }

   // Any error code other than 1 puts the control into the error state.
   public final boolean onError(int what)
   {
      synchronized(this)
      {
         if(what != 1)
         {
            this.state = StreamingPlayerState.ERROR;
            return false;
         }
      }
      return true;
   }

   public final void release()
   {
      synchronized(this)
      {
         // After release, setDataSource, prepare, start, pause and seekTo each log and switch the
         // state to ERROR.
         this.state = StreamingPlayerState.END;
         this.mediaPlayer.release();
      }
   }

   @Override
   public final boolean canPause()
   {
      boolean pausable;
      synchronized(this)
      {
         pausable = this.state == StreamingPlayerState.STARTED || this.state == StreamingPlayerState.PAUSED || this.state == StreamingPlayerState.COMPLETED;
      }
      return pausable;
   }

   @Override
   public final boolean canSeekBackward()
   {
      // Seeking is offered in every state, and seekTo rejects the states where it cannot seek.
      return true;
   }

   @Override
   public final boolean canSeekForward()
   {
      return true;
   }

   public final void reset()
   {
      synchronized(this)
      {
         // IDLE is the only state in which setDataSource is accepted, so after ERROR this is the
         // way back.
         this.state = StreamingPlayerState.IDLE;
         this.mediaPlayer.reset();
      }
   }

   public final void onPrepared()
   {
      synchronized(this)
      {
         // Sets PREPARED without checking the current state.
         this.state = StreamingPlayerState.PREPARED;
      }
   }

   public final void onCompletion()
   {
      synchronized(this)
      {
         // COMPLETED is still accepted by start, pause and seekTo, so a finished stream can be
         // played or scrubbed again.
         this.state = StreamingPlayerState.COMPLETED;
      }
   }

   // Starting and pausing right away makes a paused player show its current frame.
   public final void renderFirstFrame()
   {
      synchronized(this)
      {
         // Only a PAUSED control is touched, and the state field is not changed, so it still reads
         // PAUSED after the start and pause.
         if(this.state == StreamingPlayerState.PAUSED)
         {
            this.mediaPlayer.start();
            this.mediaPlayer.pause();
         }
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
      // Returns the stored value, not a figure read from the player.
      return this.bufferPercentage;
   }

   @Override
   public final int getCurrentPosition()
   {
      int position;
      synchronized(this)
      {
         // Only ERROR is refused, with -1. In every other state the player is asked for its
         // position.
         if(this.state == StreamingPlayerState.ERROR)
         {
            Norratia.Logger.error("StreamingPlayerControl", "Could not get current position in state " + this.state + "!");
            return -1;
         }
         position = this.mediaPlayer.getCurrentPosition();
      }
      return position;
   }

   @Override
   public final int getDuration()
   {
      synchronized(this)
      {
         // A duration is returned only in states where a source has been prepared; any other state
         // yields -1.
         if (StreamingPlayerState.PREPARED == this.state || this.state == StreamingPlayerState.STARTED || this.state == StreamingPlayerState.PAUSED || this.state == StreamingPlayerState.STOPPED || this.state == StreamingPlayerState.COMPLETED)
            return this.mediaPlayer.getDuration();
         else {
            Norratia.Logger.error("StreamingPlayerControl", "Could not get duration in state " + this.state + "!");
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
         playing = this.state == StreamingPlayerState.STARTED;
      }
      return playing;
   }

   @Override
   public final void pause()
   {
      synchronized(this)
      {
         Norratia.Logger.debug("StreamingPlayerControl", "pause()");
         // COMPLETED counts as pausable, which matches canPause.
         if(this.state != StreamingPlayerState.STARTED && this.state != StreamingPlayerState.PAUSED && this.state != StreamingPlayerState.COMPLETED)
         {
            Norratia.Logger.error("StreamingPlayerControl", "Could not pause playback in state " + this.state + "!");
            this.state = StreamingPlayerState.ERROR;
         }
         else
         {
            this.state = StreamingPlayerState.PAUSED;
            this.mediaPlayer.pause();
         }
      }
   }

   @Override
   public final void seekTo(int msec)
   {
      synchronized(this)
      {
         // Seeking is allowed from PREPARED, before playback has begun, and leaves the state
         // unchanged.
         if(this.state != StreamingPlayerState.PREPARED && this.state != StreamingPlayerState.STARTED && this.state != StreamingPlayerState.PAUSED && this.state != StreamingPlayerState.COMPLETED)
         {
            Norratia.Logger.error("StreamingPlayerControl", "Could not seek in state " + this.state + "!");
            this.state = StreamingPlayerState.ERROR;
         }
         else
         {
            this.mediaPlayer.seekTo(msec);
         }
      }
   }

   @Override
   public final void start()
   {
      synchronized(this)
      {
         Norratia.Logger.debug("StreamingPlayerControl", "start()");
         // A repeated start while already STARTED is accepted and calls start on the player again.
         if(this.state != StreamingPlayerState.PREPARED && this.state != StreamingPlayerState.STARTED && this.state != StreamingPlayerState.PAUSED && this.state != StreamingPlayerState.COMPLETED)
         {
            Norratia.Logger.error("StreamingPlayerControl", "Could not start playback in state " + this.state + "!");
            this.state = StreamingPlayerState.ERROR;
         }
         else
         {
            this.state = StreamingPlayerState.STARTED;
            this.mediaPlayer.start();
         }
      }
   }

   /**
    * The control moves between these states itself and never reads the player's state.
    */
   enum StreamingPlayerState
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

      private static final StreamingPlayerControl.StreamingPlayerState[] ALL_STATES;

      static {
         ALL_STATES = new StreamingPlayerControl.StreamingPlayerState[]{IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, STOPPED, PAUSED, COMPLETED, ERROR, END};
      }
   }
}
