/*
 * Pulls the access token, and the expiry if there is one, out of a form-encoded token answer with
 * regular expressions, decoding each value. An answer without access_token fails with an
 * AuthException.
 */
package com.norratia.oauth.provider;

import com.norratia.oauth.exceptions.AuthException;
import com.norratia.oauth.extractors.TokenExtractor;
import com.norratia.oauth.http.AccessToken;
import com.norratia.oauth.utils.Checks;
import com.norratia.oauth.utils.UrlCodec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads Facebook's token answer, a form-encoded "access_token=...&expires=..." body.
 */
final class FacebookTokenParser implements TokenExtractor {
    @Override
    public AccessToken extract(String response) {
        Checks.checkNotEmpty(response, "Response body is incorrect. Can't extract a token from an empty string");
        // Takes the first access_token value up to the next "&" anywhere in the body:
        // "access_token=abc&expires=5183999" gives token abc and expiry "5183999".
        Matcher matcher = Pattern.compile("access_token=([^&]+)").matcher(response);
        if (!matcher.find()) {
            throw new AuthException("Response body is incorrect. Can't extract a token from this: '" + response + "'", null);
        }
        // The token has no secret, so an empty string is kept.
        AccessToken accessToken = new AccessToken(UrlCodec.decode(matcher.group(1)), "", (byte) 0);
        matcher = Pattern.compile("expires=([^&]+)").matcher(response);
        if (matcher.find()) {
            accessToken.setExpiresIn(UrlCodec.decode(matcher.group(1)));
        }
        return accessToken;
    }
}
