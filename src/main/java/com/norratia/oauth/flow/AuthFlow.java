package com.norratia.oauth.flow;

import com.norratia.android.server.api.OAuthVerifier;
import com.norratia.oauth.exceptions.AuthException;
import com.norratia.oauth.http.AccessToken;
import com.norratia.oauth.http.HttpRequest2;
import com.norratia.oauth.http.HttpResponse2;

import java.util.HashMap;

/**
 * The sign-in to one share platform: getting the tokens, signing requests with them, reading the
 * user name and turning the tokens into the credentials the AuthCenter keeps.
 */
public interface AuthFlow {
    AccessToken getRequestToken();

    AccessToken getAccessToken(AccessToken requestToken, OAuthVerifier verifier);

    AccessToken getAuthorizationUrl(OAuthVerifier verifier);

    HashMap<String, String> getHeaders(AccessToken accessToken);

    String getTokenEndpoint();

    String getScope();

    String getErrorMessage(HttpResponse2 response);

    void close();

    String getAuthorizationHeader(AccessToken accessToken);

    void signRequest(AccessToken accessToken, HttpRequest2 request);

    String getVersion();

    /** Platforms whose tokens don't expire have nothing to refresh. */
    default AccessToken refreshAccessToken(OAuthVerifier verifier) {
        throw new AuthException(getProviderName() + " tokens cannot be refreshed", null);
    }

    String parseUserName(HttpResponse2 response);

    HashMap<String, String> buildTokenMap(AccessToken accessToken);

    String getProviderName();

    String getUserInfoUrl();

    void disconnectAccount();
}
