/*
 * Sets up the Facebook share target: it needs a sign-in, and that sign-in opens the OAuth 2.0 page
 * asking for publish rights.
 */
package com.norratia.android.share;

import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.oauth.http.AccessToken;
import com.norratia.oauth.provider.FacebookProvider;

import app.media.activity.HostActivity;

/** Posts to the user's Facebook timeline; the server posts with the stored token. */
public class FacebookTarget extends ShareTarget {
    public FacebookTarget() {
        super("Facebook", ShareModel.Source.FACEBOOK);
    }

    @Override
    public boolean needsLogin() {
        return true;
    }

    @Override
    public void login(HostActivity host) {
        loginOAuth2(host, new FacebookProvider(), FacebookProvider.appId, FacebookProvider.appSecret, "publish_actions");
    }

    /**
     * Returns null until a facebook_token credential is stored. No refresh key is read, so the
     * token comes back without a refresh token.
     */
    public static AccessToken getStoredToken() {
        return storedToken("facebook_token", null);
    }
}
