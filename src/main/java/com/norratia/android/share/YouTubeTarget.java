/*
 * Sets up the YouTube target, which needs an OAuth 2.0 sign-in asking only for the upload scope.
 * It passes the runtime's API key and secret as the client credentials.
 */
package com.norratia.android.share;

import com.norratia.android.NorratiaRuntime;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.oauth.http.AccessToken;
import com.norratia.oauth.provider.YouTubeProvider;

import app.media.activity.HostActivity;

/** Uploads to the user's YouTube channel; the server posts with the stored token. */
public class YouTubeTarget extends ShareTarget {
    public YouTubeTarget() {
        super("YouTube", ShareModel.Source.YOUTUBE);
    }

    @Override
    public boolean needsLogin() {
        return true;
    }

    @Override
    public void login(HostActivity host) {
        loginOAuth2(host, new YouTubeProvider(), NorratiaRuntime.getApiKey(), NorratiaRuntime.getApiSecret(),
                "https://www.googleapis.com/auth/youtube.upload");
    }

    /**
     * Returns null unless youtube_token is stored. When it is, the refresh token comes from
     * youtube_refresh_token and may be null.
     */
    public static AccessToken getStoredToken() {
        return storedToken("youtube_token", "youtube_refresh_token");
    }
}
