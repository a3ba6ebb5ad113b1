package com.norratia.oauth.provider;

import android.util.Base64;

import com.norratia.android.server.api.OAuthConfig;
import com.norratia.oauth.extractors.TokenExtractor;
import com.norratia.oauth.flow.AuthFlow;
import com.norratia.oauth.http.HttpMethod;

/**
 * An OAuth 2.0 platform: where its login page and token endpoint are, how its token answer reads,
 * and the sign-in flow that talks to it.
 */
public abstract class OAuthProvider2 {
    public abstract TokenExtractor createParser();

    public abstract String getAuthorizationUrl(OAuthConfig config);

    public abstract String getAccessTokenUrl();

    public abstract AuthFlow createAuthFlow(OAuthConfig config);

    /** The verb of the token request; GET unless the platform wants the code in a form body. */
    public HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    /** The client's own credentials, as HTTP Basic. */
    public String getAuthorizationHeader(OAuthConfig config) {
        String credentials = config.getApiKey() + ":" + config.getApiSecret();
        return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }
}
