package com.norratia.android.server.model.intents;

/** What the replay screen plays: the clip and, when enabled, the voice track. */
public class ReplayVideoPlayerIntentModel {
    public String video_uri;
    public String voice_uri;
}
