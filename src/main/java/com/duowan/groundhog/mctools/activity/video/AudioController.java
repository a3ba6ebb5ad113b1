/*
 * Switches the music stream's mute on and off through the system AudioManager, with both entry
 * points delegating to one helper that does nothing when the context or service is null.
 */
package com.duowan.groundhog.mctools.activity.video;

import android.content.Context;
import android.media.AudioManager;

/**
 * The video ad's sound switch: mutes and unmutes the media sound.
 */
class AudioController {
    static void mute(Context context) {
        setMuted(context, true);
    }

    static void unmute(Context context) {
        setMuted(context, false);
    }

    @SuppressWarnings("deprecation")
    private static void setMuted(Context context, boolean muted) {
        if (context == null) {
            return;
        }
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            // The music stream is system-wide, so this mutes other apps' media sound too.
            audio.setStreamMute(AudioManager.STREAM_MUSIC, muted);
        }
    }
}
