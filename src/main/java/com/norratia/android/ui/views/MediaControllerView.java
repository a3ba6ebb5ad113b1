/*
 * Builds an overlay of playback controls entirely in code and attaches it to an anchor container
 * the first time it is shown. show() makes it visible, refreshes the play icon and times, starts a
 * once-a-second progress loop and schedules an auto-hide; hide() stops that loop. Both use a
 * Handler that holds the view only weakly. The seek bar works in thousandths of the duration.
 * setMediaPlayer and setAnchorView must be called before the controls can act or appear.
 */
package com.norratia.android.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norratia.android.ui.helpers.TextFormatter;
import com.norratia.android.ui.playback.PlaybackControl;

import java.lang.ref.WeakReference;

/**
 * The player's controls over the video: title, play/pause, previous, next, fullscreen and a seek
 * bar with the times. They hide themselves a few seconds after being shown.
 */
public class MediaControllerView extends FrameLayout {
    /**
     * Milliseconds before show() hides the controls again.
     */
    private static final int DEFAULT_TIMEOUT = 3000;
    private static final int MSG_HIDE = 1;
    private static final int MSG_PROGRESS = 2;

    private PlaybackControl player;
    private ViewGroup anchor;
    private final TextView titleView;
    private final ImageButton pauseButton;
    private final ImageButton prevButton;
    private final ImageButton nextButton;
    private final ImageButton fullscreenButton;
    private final SeekBar seekBar;
    private final TextView timeView;
    /**
     * showing mirrors whether the overlay is visible, and it gates the progress loop in
     * ControllerHandler.
     */
    private boolean showing;
    private boolean fullscreen;
    /**
     * True while the user holds the seek bar, so setProgress does not move the thumb under the
     * finger.
     */
    private boolean dragging;
    private View.OnClickListener fullscreenListener;
    private final Handler handler = new ControllerHandler(this);

    public MediaControllerView(Context context) {
        super(context);
        // Half-transparent black: alpha 0x80 over the video.
        setBackgroundColor(0x80000000);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        column.addView(titleView);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        prevButton = button(context, android.R.drawable.ic_media_previous);
        pauseButton = button(context, android.R.drawable.ic_media_pause);
        nextButton = button(context, android.R.drawable.ic_media_next);
        seekBar = new SeekBar(context);
        timeView = new TextView(context);
        timeView.setTextColor(Color.WHITE);
        fullscreenButton = button(context, android.R.drawable.ic_menu_crop);
        row.addView(prevButton);
        row.addView(pauseButton);
        row.addView(nextButton);
        // Zero width with weight 1 lets the seek bar take all the space left after the buttons and
        // the time.
        row.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        row.addView(timeView);
        row.addView(fullscreenButton);
        column.addView(row);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) {
                    return;
                }
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                // The icon follows the new state, and show() restarts the hide countdown.
                updatePausePlay();
                show();
            }
        });
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips before the external listener runs, so isFullscreen() already
                // reports the new state inside that listener.
                doToggleFullscreen();
                if (fullscreenListener != null) {
                    fullscreenListener.onClick(v);
                }
            }
        });
        // Progress runs from 0 to 1000, so a position is thousandths of the duration.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    // Long arithmetic keeps duration*progress from overflowing int, since
                    // 7,200,000 ms times 1000 exceeds 2^31. Example: a 90,000 ms video at progress
                    // 250 seeks to 22,500 ms.
                    player.seekTo((int) ((long) player.getDuration() * progress / 1000L));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
                // Cancelling the pending hide keeps the controls up while the finger is down.
                handler.removeMessages(MSG_HIDE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                // Releasing restarts the 3 s hide timer and the progress updates.
                show();
            }
        });
        // Both skip buttons start hidden until setListeners supplies handlers.
        setPrevNextVisibility(null, null);
    }

    private static ImageButton button(Context context, int icon) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(icon);
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    public void setMediaPlayer(PlaybackControl player) {
        this.player = player;
        updatePausePlay();
    }

    /** Puts the controls over the video container. */
    public void setAnchorView(ViewGroup view) {
        anchor = view;
    }

    public void setListeners(View.OnClickListener prev, View.OnClickListener next, View.OnClickListener fullscreen) {
        prevButton.setOnClickListener(prev);
        nextButton.setOnClickListener(next);
        fullscreenListener = fullscreen;
        // A null listener hides its button.
        setPrevNextVisibility(prev, next);
    }

    private void setPrevNextVisibility(View.OnClickListener prev, View.OnClickListener next) {
        prevButton.setVisibility(prev != null ? VISIBLE : GONE);
        nextButton.setVisibility(next != null ? VISIBLE : GONE);
    }

    public void setVideoTitle(String title) {
        titleView.setText(title);
    }

    public void setIncludeTitle(boolean include) {
        titleView.setVisibility(include ? VISIBLE : GONE);
    }

    public void disableToggleFullscreen() {
        fullscreenButton.setVisibility(GONE);
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void doToggleFullscreen() {
        // Only the flag changes here; no view is resized.
        fullscreen = !fullscreen;
    }

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /** A timeout of 0 keeps the controls up until hide(). */
    public void show(int timeout) {
        // Without an anchor the controls are never attached or shown, though the hide and progress
        // messages are still queued.
        if (!showing && anchor != null) {
            // The view is added to the anchor only once; later calls just make it visible again.
            if (getParent() == null) {
                anchor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            setVisibility(VISIBLE);
            showing = true;
        }
        updatePausePlay();
        setProgress();
        // Each progress message reposts itself every second while showing is true.
        handler.sendEmptyMessage(MSG_PROGRESS);
        // Any earlier hide is dropped, so the new timeout counts from now.
        handler.removeMessages(MSG_HIDE);
        if (timeout != 0) {
            handler.sendEmptyMessageDelayed(MSG_HIDE, timeout);
        }
    }

    public void hide() {
        if (showing) {
            // GONE leaves the view attached to the anchor, so the next show only has to make it
            // visible.
            setVisibility(GONE);
            showing = false;
        }
        handler.removeMessages(MSG_PROGRESS);
    }

    public void removeHandlerMessages() {
        handler.removeMessages(MSG_HIDE);
        handler.removeMessages(MSG_PROGRESS);
    }

    /** Moves the seek bar and the times to where the player is. */
    public void setProgress() {
        if (player == null || dragging) {
            return;
        }
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        if (duration > 0) {
            // Example: position 30,000 ms of 120,000 ms gives progress 250. A zero or negative
            // duration leaves the thumb where it is.
            seekBar.setProgress((int) (1000L * position / duration));
        }
        // A buffer percentage of 0 to 100, times 10, maps onto the 0 to 1000 scale.
        seekBar.setSecondaryProgress(player.getBufferPercentage() * 10);
        // Milliseconds are divided by 1000.0 into seconds for formatDuration.
        timeView.setText(TextFormatter.formatDuration(position / 1000.0) + " / " + TextFormatter.formatDuration(duration / 1000.0));
    }

    public void updatePausePlay() {
        boolean playing = player != null && player.isPlaying();
        pauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        pauseButton.setEnabled(enabled);
        seekBar.setEnabled(enabled);
    }

    private static final class ControllerHandler extends Handler {
        private final WeakReference<MediaControllerView> view;

        ControllerHandler(MediaControllerView view) {
            this.view = new WeakReference<MediaControllerView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            MediaControllerView controller = view.get();
            // The controller has been garbage-collected, so the message is dropped.
            if (controller == null) {
                return;
            }
            if (msg.what == MSG_HIDE) {
                controller.hide();
            } else if (msg.what == MSG_PROGRESS && controller.showing) {
                controller.setProgress();
                sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
            }
        }
    }
}
