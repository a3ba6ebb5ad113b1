package com.norratia.android.share;

import com.norratia.android.NorratiaRuntime;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.oauth.provider.TwitterProvider;

import app.media.activity.HostActivity;

/** Tweets the video's link; the server posts with the stored token and secret. */
public class TwitterTarget extends ShareTarget {
    public TwitterTarget() {
        super("Twitter", ShareModel.Source.TWITTER);
    }

    @Override
    public boolean needsLogin() {
        return true;
    }

    @Override
    public void login(HostActivity host) {
        loginOAuth1(host, new TwitterProvider(), NorratiaRuntime.getApiKey(), NorratiaRuntime.getApiSecret());
    }
}
