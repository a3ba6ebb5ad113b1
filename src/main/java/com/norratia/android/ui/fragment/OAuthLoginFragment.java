/*
 * Shows a provider's OAuth login page in a web view configured from the fragment's arguments.
 * onCreateView reads the login URL, the OAuth version, the provider class, the key, the secret,
 * the callback and, depending on the version, a scope or a request token. It builds an AuthFlow
 * client, installs the matching web view client, and then either loads the page or, when offline,
 * shows a no-internet dialog and closes the client. Both inner clients hide the keyboard on each
 * navigation and let their base class handle the URL first. After that, store links and off-domain
 * pages whose URL lacks "oauth" are sent to an external VIEW intent. The login page's domain, kept
 * in currentDomain, is the state they compare against.
 */
package com.norratia.android.ui.fragment;

import com.norratia.oauth.flow.AuthFlow;
import com.norratia.oauth.http.AccessToken;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import app.media.util.MediaUtils;

import com.norratia.android.Norratia;
import com.norratia.android.server.api.OAuthClientBuilder;
import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.feed.BaseOAuth1WebViewClient;
import com.norratia.android.ui.feed.BaseOAuth2WebViewClient;
import com.norratia.android.ui.helpers.UrlBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OAuthLoginFragment extends InflatingFragment {
    // Captures the last two labels of a host name, e.g. the registrable domain
    private static final Pattern DOMAIN_PATTERN = Pattern.compile(".*?([^.]+\\.[^.]+)$");
    /**
     * Built only for version "1.0" or "2.0"; it stays null otherwise, which cancelOAuth tolerates.
     */
    private AuthFlow oauthClient;
    /**
     * Stays empty unless the login URL's host has at least two labels; for example,
     * "accounts.example.com" gives "example.com".
     */
    private String currentDomain = "";

    final class OAuth1WebViewClient extends BaseOAuth1WebViewClient {
        /**
         * The enclosing fragment, used to reach the host activity's input service and the
         * fragment's web view.
         */
        private OAuthLoginFragment fragment;

        OAuth1WebViewClient(String callbackUrl, AuthFlow oauthClient, AccessToken token, Activity parent) {
            super(callbackUrl, oauthClient, token, parent);
            this.fragment = OAuthLoginFragment.this;
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            UrlBuilder.hideLoading(view);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            InputMethodManager imm = (InputMethodManager) this.fragment.getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard before each navigation so it does not stay open over the
            // next page.
            imm.hideSoftInputFromWindow(this.fragment.webView.getWindowToken(), 0);
            // When the base client reports the URL as handled, the domain check below is skipped.
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
            Uri uri = Uri.parse(url);
            // A URL without a host is matched as an empty host. For "m.site.co.uk" the capture is
            // "co.uk", because only the last two labels are kept.
            Matcher matcher = OAuthLoginFragment.DOMAIN_PATTERN.matcher(uri.getHost() != null ? uri.getHost() : "");
            // A single-label host such as "localhost" does not match and yields an empty domain,
            // which differs from any non-empty currentDomain.
            String domain = matcher.matches() ? matcher.group(1) : "";
            // Store links and foreign non-oauth pages are opened outside the web view
            if (uri.getScheme().equals("market") || (!domain.equals(this.fragment.currentDomain) && !uri.toString().contains("oauth"))) {
                try {
                    Intent i = new Intent("android.intent.action.VIEW", uri);
                    this.activity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Norratia.Logger.error("Could not load activity with uri: " + uri);
                }
                // Returning true stops the web view from loading the URL itself, even when no
                // activity could open it and only an error was logged.
                return true;
            }
            // Same-domain pages and URLs containing "oauth" load inside the web view.
            return false;
        }
    }

    final class OAuth2WebViewClient extends BaseOAuth2WebViewClient {
        private OAuthLoginFragment fragment;

        OAuth2WebViewClient(String redirectUrl, AuthFlow oauthClient, Activity parent) {
            super(redirectUrl, oauthClient, parent);
            this.fragment = OAuthLoginFragment.this;
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            UrlBuilder.hideLoading(view);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // While the web view is disabled, every navigation is swallowed and the keyboard is
            // left alone.
            if (!view.isEnabled()) {
                return true;
            }
            InputMethodManager imm = (InputMethodManager) this.fragment.getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.fragment.webView.getWindowToken(), 0);
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
            Uri uri = Uri.parse(url);
            Matcher matcher = OAuthLoginFragment.DOMAIN_PATTERN.matcher(uri.getHost() != null ? uri.getHost() : "");
            String domain = matcher.matches() ? matcher.group(1) : "";
            // Store links and foreign non-oauth pages are opened outside the web view
            if (uri.getScheme().equals("market") || (!domain.equals(this.fragment.currentDomain) && !uri.toString().contains("oauth"))) {
                try {
                    Intent i = new Intent("android.intent.action.VIEW", uri);
                    this.activity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Norratia.Logger.error("Could not load activity with uri: " + uri);
                }
                return true;
            }
            // Lets the web view load same-domain or OAuth pages itself.
            return false;
        }
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        this.webView.setBackgroundColor(Color.WHITE);
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("loginUrl")) {
            // Only the last two labels of the login host are kept as the domain that later
            // navigations are compared with.
            Matcher matcher = DOMAIN_PATTERN.matcher(Uri.parse(arguments.getString("loginUrl")).getHost());
            if (matcher.matches()) {
                this.currentDomain = matcher.group(1);
            }
            String oauthVersion = arguments.getString("oauth");
            // With no version argument, no client is built or installed, but the login URL below
            // is still loaded.
            if (oauthVersion != null) {
                if (oauthVersion.equals("2.0")) {
                    // Version 2.0 adds a scope. The callback string configures the client and is
                    // also passed to the web view client as its redirect URL.
                    this.oauthClient = new OAuthClientBuilder().provider((Class) arguments.getSerializable("class")).apiKey(arguments.getString("apiKey")).apiSecret(arguments.getString("apiSecret")).scope(arguments.getString("scope")).callback(arguments.getString("callback")).build();
                    this.webView.setWebViewClient(new OAuth2WebViewClient(arguments.getString("callback"), this.oauthClient, getHostActivity()));
                } else if (oauthVersion.equals("1.0")) {
                    this.oauthClient = new OAuthClientBuilder().provider((Class) arguments.getSerializable("class")).apiKey(arguments.getString("apiKey")).apiSecret(arguments.getString("apiSecret")).callback(arguments.getString("callback")).build();
                    // Version 1.0 takes no scope and instead needs the serialized request token
                    // stored under "token".
                    AccessToken requestToken = (AccessToken) arguments.getSerializable("token");
                    this.webView.setWebViewClient(new OAuth1WebViewClient(arguments.getString("callback"), this.oauthClient, requestToken, getHostActivity()));
                } else {
                    // For an unknown version the page still loads, but with no OAuth web view
                    // client installed by this method.
                    Norratia.Logger.error("Error: unknown oauth version " + oauthVersion);
                }
            }
            if (MediaUtils.isNetworkConnected()) {
                UrlBuilder.hideHeader(this.webView.getWebView());
                this.webView.loadUrl(arguments.getString("loginUrl"));
            } else {
                NoInternetDialog noInternetDialog = new NoInternetDialog();
                noInternetDialog.show(getHostActivity().getFragmentManager(), null);
                // The page will not load while offline, so the client is closed right away.
                cancelOAuth();
            }
        }
        return v;
    }

    /**
     * Writes the values straight into the inner web view's layout params, so LayoutParams
     * constants such as MATCH_PARENT work as well as pixel sizes; requestLayout applies them.
     */
    public final void setWebViewSize(int width, int height) {
        ViewGroup.LayoutParams params = this.webView.getWebView().getLayoutParams();
        params.width = width;
        params.height = height;
        this.webView.getWebView().requestLayout();
    }

    public final void cancelOAuth() {
        // Does nothing when no client was built, for example for a missing or unknown OAuth
        // version.
        if (this.oauthClient != null) {
            this.oauthClient.close();
        }
    }
}
