package com.norratia.android.ui.playback;

import android.widget.MediaController;

/**
 * What the player screens' MediaControllerView drives: the MediaController controls plus whether
 * the video has played to its end.
 */
public interface PlaybackControl extends MediaController.MediaPlayerControl {
    boolean isCompleted();
}
