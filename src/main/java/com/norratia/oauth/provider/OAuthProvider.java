package com.norratia.oauth.provider;

import com.norratia.android.server.api.OAuthConfig;
import com.norratia.oauth.flow.AuthFlow;
import com.norratia.oauth.http.AccessToken;

/**
 * An OAuth 1.0a platform: its request token, authorize and access token endpoints, and the
 * sign-in flow that talks to it.
 */
public abstract class OAuthProvider {
    public abstract AuthFlow createAuthFlow(OAuthConfig config);

    public abstract String getRequestTokenUrl();

    public abstract String getAuthorizeUrl(AccessToken requestToken);

    public abstract String getAccessTokenUrl();
}
