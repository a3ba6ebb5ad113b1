package com.norratia.android.ui.feed;

import android.app.Activity;

import com.norratia.android.Norratia;
import com.norratia.android.server.api.OAuthVerifier;
import com.norratia.oauth.flow.AuthFlow;
import com.norratia.oauth.http.AccessToken;
import com.norratia.oauth.http.HttpMethod;
import com.norratia.oauth.http.HttpRequest2;
import com.norratia.oauth.http.HttpResponse2;

/**
 * The end of a sign-in both web view clients share: the token request, the user name read with
 * the new token, the credentials kept by the AuthCenter, and the sign-in page closed.
 */
final class SignInCompletion {
    private SignInCompletion() {
    }

    static void complete(final Activity activity, final AuthFlow flow, final AccessToken requestToken, final OAuthVerifier verifier) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AccessToken token = flow.getAccessToken(requestToken, verifier);
                    HttpRequest2 request = new HttpRequest2(HttpMethod.GET, flow.getUserInfoUrl());
                    flow.signRequest(token, request);
                    HttpResponse2 response = request.send();
                    Norratia.getAuthCenter().saveCredentials(flow, token, flow.parseUserName(response));
                } catch (Exception e) {
                    Norratia.Logger.error("Signing in to " + flow.getProviderName() + " failed: " + e);
                    Norratia.getAuthCenter().notifyAuthChange(flow.getProviderName(), false);
                }
                finish(activity);
            }
        }).start();
    }

    /** Leaves the sign-in page. */
    static void finish(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onBackPressed();
            }
        });
    }
}
