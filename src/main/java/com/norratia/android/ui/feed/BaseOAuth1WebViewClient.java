package com.norratia.android.ui.feed;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.android.server.api.OAuthVerifier;
import com.norratia.oauth.flow.AuthFlow;
import com.norratia.oauth.http.AccessToken;

/**
 * Watches an OAuth 1.0a sign-in page for its redirect to the callback, then trades the request
 * token and verifier for an access token and keeps the credentials.
 */
public class BaseOAuth1WebViewClient extends WebViewClient {
    protected final Activity activity;
    private final String callbackUrl;
    private final AuthFlow flow;
    private final AccessToken requestToken;

    public BaseOAuth1WebViewClient(String callbackUrl, AuthFlow flow, AccessToken requestToken, Activity activity) {
        this.callbackUrl = callbackUrl;
        this.flow = flow;
        this.requestToken = requestToken;
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null || !url.startsWith(callbackUrl)) {
            return false;
        }
        String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
        if (verifier == null) {
            SignInCompletion.finish(activity);
        } else {
            SignInCompletion.complete(activity, flow, requestToken, new OAuthVerifier(verifier));
        }
        return true;
    }
}
