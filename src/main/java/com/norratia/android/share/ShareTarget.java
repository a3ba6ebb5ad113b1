/*
 * Defines a share target: a display name, the share source reported to the server, and hooks for
 * sign-in, sign-out and sharing that subclasses override. By default a target needs no sign-in,
 * reads its state from the auth center under its name, and its share step does nothing. The two
 * login helpers fill an argument bundle for OAuthLoginFragment. The OAuth 1.0a helper first
 * fetches a request token on a background thread. storedToken turns saved credentials back into an
 * access token, or null.
 */
package com.norratia.android.share;

import android.os.Bundle;

import app.media.util.MediaUtils;

import com.norratia.android.Norratia;
import com.norratia.android.NorratiaRuntime;
import com.norratia.android.server.api.OAuthConfig;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.ui.fragment.OAuthLoginFragment;
import com.norratia.android.ui.fragment.ShareFragment;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.oauth.flow.AuthFlow;
import com.norratia.oauth.http.AccessToken;
import com.norratia.oauth.provider.OAuthProvider;
import com.norratia.oauth.provider.OAuthProvider2;

import app.media.activity.HostActivity;

/**
 * A place a video can be shared to, and the account the user signs in to for it.
 */
public abstract class ShareTarget {
    /**
     * Also keys the auth center entries and builds the icon and callback names, so changing it
     * changes all three.
     */
    private final String name;
    private final ShareModel.Source source;

    protected ShareTarget(String name, ShareModel.Source source) {
        this.name = name;
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return name;
    }

    public ShareModel.Source getSource() {
        return source;
    }

    /**
     * Looks the drawable up by name at run time; for example, Twitter gives norratia_icon_twitter.
     * Both states get the same icon.
     */
    public int getIcon(boolean enabled) {
        return MediaUtils.getResourceId("drawable", "norratia_icon_" + name.toLowerCase(java.util.Locale.ENGLISH));
    }

    /** Whether sharing here needs an account the user signs in to. */
    public boolean needsLogin() {
        return false;
    }

    public boolean isLoggedIn() {
        return Norratia.getAuthCenter().isConnected(name);
    }

    public String getUsername() {
        return Norratia.getAuthCenter().getUsername(name);
    }

    public void login(HostActivity host) {
    }

    /**
     * Only clears the connected flag in the auth center, so targets that keep their own state
     * override this.
     */
    public void logout() {
        Norratia.getAuthCenter().setConnected(name, false);
    }

    /** Hands the uploaded video on; the server already posted it for the platforms it signs in to. */
    public void share(ShareFragment fragment, String text, ShareModel share) {
    }

    /** The callback the sign-in pages of this platform redirect to. */
    protected String getCallback() {
        return "norratia-oauth://callback/" + name.toLowerCase(java.util.Locale.ENGLISH);
    }

    /** Opens the sign-in page of an OAuth 2.0 platform. */
    protected void loginOAuth2(HostActivity host, OAuthProvider2 provider, String apiKey, String apiSecret, String scope) {
        // One callback value goes into both the config that builds the authorization URL and the
        // bundle, so the redirect and the watched prefix agree.
        OAuthConfig config = new OAuthConfig(apiKey, apiSecret, getCallback(), scope);
        Bundle args = new Bundle();
        args.putString("loginUrl", NorratiaRuntime.resolveOAuthUrl(provider.getAuthorizationUrl(config)));
        args.putString("oauth", "2.0");
        args.putSerializable("class", provider.getClass());
        args.putString("apiKey", apiKey);
        args.putString("apiSecret", apiSecret);
        args.putString("scope", scope);
        args.putString("callback", getCallback());
        showLogin(host, args);
    }

    /** Gets a request token of an OAuth 1.0a platform, then opens its sign-in page. */
    protected void loginOAuth1(final HostActivity host, final OAuthProvider provider, final String apiKey, final String apiSecret) {
        // Runs on a new thread because getting an OAuth 1.0a request token is a network call,
        // which Android does not allow on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AuthFlow flow = provider.createAuthFlow(new OAuthConfig(apiKey, apiSecret, getCallback(), null));
                    AccessToken requestToken = flow.getRequestToken();
                    final Bundle args = new Bundle();
                    args.putString("loginUrl", NorratiaRuntime.resolveOAuthUrl(provider.getAuthorizeUrl(requestToken)));
                    args.putString("oauth", "1.0");
                    args.putSerializable("class", provider.getClass());
                    args.putString("apiKey", apiKey);
                    args.putString("apiSecret", apiSecret);
                    args.putString("callback", getCallback());
                    // The request token rides along because it must be traded together with the
                    // verifier, as BaseOAuth1WebViewClient does.
                    args.putSerializable("token", requestToken);
                    // Fragments must be shown on the UI thread, so the bundle is posted back
                    // there.
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLogin(host, args);
                        }
                    });
                } catch (Exception e) {
                    // Any failure, network errors included, is only logged, and no sign-in page
                    // opens.
                    Norratia.Logger.error("Could not start the " + name + " sign-in: " + e);
                }
            }
        }).start();
    }

    private static void showLogin(HostActivity host, Bundle args) {
        OAuthLoginFragment fragment = new OAuthLoginFragment();
        fragment.setArguments(args);
        UrlBuilder.showFragment(host, fragment);
    }

    /** A stored credential of a signed-in platform as a token, or null. */
    protected static AccessToken storedToken(String tokenKey, String refreshKey) {
        // A missing token returns null, which callers read as not signed in.
        String token = Norratia.getAuthCenter().getCredential(tokenKey);
        if (token == null) {
            return null;
        }
        AccessToken accessToken = new AccessToken(token, "", (byte) 0);
        if (refreshKey != null) {
            // The refresh credential is read only when a key is given, and it may be null if
            // nothing was saved under it.
            accessToken.setRefreshToken(Norratia.getAuthCenter().getCredential(refreshKey));
        }
        return accessToken;
    }
}
