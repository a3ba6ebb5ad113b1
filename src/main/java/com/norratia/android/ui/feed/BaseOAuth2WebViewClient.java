package com.norratia.android.ui.feed;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratia.android.server.api.OAuthVerifier;
import com.norratia.oauth.flow.AuthFlow;

/**
 * Watches an OAuth 2.0 sign-in page for its redirect to the callback, then trades the code for a
 * token and keeps the credentials.
 */
public class BaseOAuth2WebViewClient extends WebViewClient {
    protected final Activity activity;
    private final String redirectUrl;
    private final AuthFlow flow;

    public BaseOAuth2WebViewClient(String redirectUrl, AuthFlow flow, Activity activity) {
        this.redirectUrl = redirectUrl;
        this.flow = flow;
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null || !url.startsWith(redirectUrl)) {
            return false;
        }
        String code = Uri.parse(url).getQueryParameter("code");
        if (code == null) {
            // the user refused, or the platform answered with an error
            SignInCompletion.finish(activity);
        } else {
            view.setEnabled(false);
            SignInCompletion.complete(activity, flow, null, new OAuthVerifier(code));
        }
        return true;
    }
}
