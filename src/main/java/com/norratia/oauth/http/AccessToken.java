package com.norratia.oauth.http;

import java.io.Serializable;

/**
 * A token a sign-in brought back: the token, its secret (OAuth 1) or refresh token and lifetime
 * (OAuth 2). The request token of an OAuth 1 sign-in is one too.
 */
public class AccessToken implements Serializable {
    private final String token;
    private final String secret;
    private String refreshToken;
    private String expiresIn;

    /** The last argument only tells the callers' forms apart and is not kept. */
    public AccessToken(String token, String secret, byte unused) {
        this.token = token;
        this.secret = secret;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /** Seconds the token lives, as the platform sent it. */
    public String getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }
}
