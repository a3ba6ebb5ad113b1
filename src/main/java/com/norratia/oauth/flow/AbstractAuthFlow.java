/*
 * Carries out the OAuth 1.0a token exchange and request signing for one share platform, using the
 * provider's endpoint URLs and the config's key, secret and callback. getRequestToken and
 * getAccessToken each build a POST, add fresh parameters from oauthParams, sign it and parse the
 * form-encoded answer with readToken. signRequest and getAuthorizationHeader sign with an access
 * token instead. sign merges the oauth, query and body parameters, builds the base string,
 * computes the signature from the consumer secret and token secret, and sets the Authorization
 * header; subclasses supply the user info URL, user name parsing, token map and provider name.
 */
package com.norratia.oauth.flow;

import com.norratia.android.server.api.OAuthConfig;
import com.norratia.android.server.api.OAuthVerifier;
import com.norratia.android.server.api.SignatureUtil;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.oauth.exceptions.AuthException;
import com.norratia.oauth.http.AccessToken;
import com.norratia.oauth.http.HttpMethod;
import com.norratia.oauth.http.HttpRequest2;
import com.norratia.oauth.http.HttpResponse2;
import com.norratia.oauth.provider.OAuthProvider;
import com.norratia.oauth.utils.UrlCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The OAuth 1.0a sign-in: a request token, the user's authorization in the web page, then the
 * access token, every request signed with HMAC-SHA1. Subclasses read the platform's answers.
 */
public abstract class AbstractAuthFlow implements AuthFlow {
    private final OAuthProvider provider;
    private final OAuthConfig config;

    public AbstractAuthFlow(OAuthProvider provider, OAuthConfig config) {
        this.provider = provider;
        this.config = config;
    }

    @Override
    public AccessToken getRequestToken() {
        HttpRequest2 request = new HttpRequest2(HttpMethod.POST, provider.getRequestTokenUrl());
        HashMap<String, String> oauth = oauthParams();
        // The callback goes only with the request token, where it is signed along with the other
        // oauth parameters.
        oauth.put("oauth_callback", config.getCallback());
        // There is no token secret yet, so an empty string is passed in its place.
        sign(request, oauth, "");
        return readToken(request.send());
    }

    @Override
    public AccessToken getAccessToken(AccessToken requestToken, OAuthVerifier verifier) {
        HttpRequest2 request = new HttpRequest2(HttpMethod.POST, provider.getAccessTokenUrl());
        HashMap<String, String> oauth = oauthParams();
        // The request token and the verifier from the authorization page are traded here, signed
        // with the request token's secret.
        oauth.put("oauth_token", requestToken.getToken());
        oauth.put("oauth_verifier", verifier.getVerifier());
        sign(request, oauth, requestToken.getSecret());
        return readToken(request.send());
    }

    @Override
    public AccessToken getAuthorizationUrl(OAuthVerifier verifier) {
        return null;
    }

    @Override
    public HashMap<String, String> getHeaders(AccessToken accessToken) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", getAuthorizationHeader(accessToken));
        return headers;
    }

    @Override
    public String getTokenEndpoint() {
        return provider.getAccessTokenUrl();
    }

    @Override
    public String getScope() {
        return "";
    }

    @Override
    public String getErrorMessage(HttpResponse2 response) {
        return response.getBody();
    }

    @Override
    public void close() {
    }

    /** The header of a request with no parameters of its own (a GET of the user info). */
    @Override
    public String getAuthorizationHeader(AccessToken accessToken) {
        HashMap<String, String> oauth = oauthParams();
        oauth.put("oauth_token", accessToken.getToken());
        return sign(new HttpRequest2(HttpMethod.GET, getUserInfoUrl()), oauth, accessToken.getSecret());
    }

    @Override
    public void signRequest(AccessToken accessToken, HttpRequest2 request) {
        HashMap<String, String> oauth = oauthParams();
        oauth.put("oauth_token", accessToken.getToken());
        sign(request, oauth, accessToken.getSecret());
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    private HashMap<String, String> oauthParams() {
        HashMap<String, String> oauth = new HashMap<String, String>();
        oauth.put("oauth_consumer_key", config.getApiKey());
        // Each call makes a new nonce and timestamp, so no two signed requests match; dropping the
        // UUID's four dashes leaves 32 hex characters.
        oauth.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        // Seconds since the epoch.
        oauth.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000L));
        oauth.put("oauth_version", "1.0");
        return oauth;
    }

    /** Signs the request's oauth, query and body parameters and puts the result in its header. */
    private String sign(HttpRequest2 request, HashMap<String, String> oauth, String tokenSecret) {
        // Query and body parameters are signed with the oauth ones, so they must all be on the
        // request before sign is called.
        UrlBuilder all = new UrlBuilder(oauth);
        all.addAllParams(request.getQueryParams());
        all.addAllParams(request.getBodyParams());
        // The URL is the one without query parameters, and the parameters are sorted before
        // joining, so the same request always gives the same base string.
        String baseString = request.getMethod().name() + "&" + UrlCodec.encode(request.getUrl()) + "&"
                + UrlCodec.encode(all.sorted().toQueryString());
        // Added to oauth only after the base string is built, so the signature is not part of what
        // it signs but still goes into the header.
        oauth.put("oauth_signature", SignatureUtil.computeSignature(baseString, config.getApiSecret(), tokenSecret));
        StringBuilder sb = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> entry : oauth.entrySet()) {
            // 6 is the length of "OAuth ", so a comma goes before every entry but the first.
            if (sb.length() > 6) {
                sb.append(", ");
            }
            sb.append(UrlCodec.encode(entry.getKey())).append("=\"").append(UrlCodec.encode(entry.getValue())).append('"');
        }
        // The header map is keyed by name, so signing again replaces the earlier Authorization
        // header.
        request.addHeader("Authorization", sb.toString());
        return sb.toString();
    }

    /** Reads "oauth_token=...&oauth_token_secret=..." from a token answer. */
    private static AccessToken readToken(HttpResponse2 response) {
        String body = response.getBody();
        // A failure status or missing body stops here, with the body in the message.
        if (!response.isSuccessful() || body == null) {
            throw new AuthException("Token request failed: " + body, null);
        }
        String token = null;
        String secret = "";
        // Pairs without "=" and other names are skipped; a repeated name keeps its last value.
        for (String pair : body.trim().split("&")) {
            // Limit 2 keeps any "=" inside the value.
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && parts[0].equals("oauth_token")) {
                token = UrlCodec.decode(parts[1]);
            } else if (parts.length == 2 && parts[0].equals("oauth_token_secret")) {
                secret = UrlCodec.decode(parts[1]);
            }
        }
        if (token == null) {
            throw new AuthException("Response body is incorrect. Can't extract a token from this: '" + body + "'", null);
        }
        // A missing secret stays an empty string.
        return new AccessToken(token, secret, (byte) 0);
    }
}
