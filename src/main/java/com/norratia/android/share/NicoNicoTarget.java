/*
 * Sets up the NicoNico target, which needs an OAuth 2.0 sign-in with the user scope and reads back
 * its stored tokens.
 */
package com.norratia.android.share;

import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.oauth.http.AccessToken;
import com.norratia.oauth.provider.NicoNicoProvider;
import com.norratia.oauth.providers.NicoNicoAuthProvider;

import app.media.activity.HostActivity;

/** Uploads to NicoNico; the server posts with the stored token. */
public class NicoNicoTarget extends ShareTarget {
    public NicoNicoTarget() {
        super("NicoNico", ShareModel.Source.NICO_NICO);
    }

    @Override
    public boolean needsLogin() {
        return true;
    }

    @Override
    public void login(HostActivity host) {
        loginOAuth2(host, new NicoNicoProvider(), NicoNicoAuthProvider.clientId, NicoNicoAuthProvider.clientSecret, "user");
    }

    /**
     * Returns null unless niconico_token is stored. When it is, the refresh token is read from
     * niconico_refresh_token and may itself be null.
     */
    public static AccessToken getStoredToken() {
        return storedToken("niconico_token", "niconico_refresh_token");
    }
}
