/*
 * Inflates a web page screen: when the "url" argument is present, that page loads through a
 * WatchWebViewClient, and when offline a NoInternetDialog is shown instead and nothing loads.
 * onCreateView only delegates to inflateView, which assigns webView before any argument check.
 */
package com.norratia.android.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.media.util.MediaUtils;

import com.norratia.android.ui.dialog.NoInternetDialog;
import com.norratia.android.ui.feed.WatchWebViewClient;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.views.CustomWebView;

import lib.ui.base.fragment.ContentFragment;

/**
 * A screen showing a web page: the page named by the "url" argument, or whatever a subclass
 * loads into webView.
 */
public class InflatingFragment extends ContentFragment {
    /**
     * Assigned on each inflation and null before the first one.
     */
    protected CustomWebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, container, savedInstanceState);
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(MediaUtils.getResourceId("layout", "z_norratia_fragment_web"), container, false);
        webView = (CustomWebView) root.findViewById(MediaUtils.getResourceId("id", "webView"));
        webView.getSettings().setJavaScriptEnabled(true);
        Bundle args = getArguments();
        // Without a "url" argument no client is set and nothing is loaded here.
        if (args != null && args.containsKey("url")) {
            webView.setWebViewClient(new WatchWebViewClient());
            // Connectivity is checked once per inflation, and nothing here retries the load later.
            if (!MediaUtils.isNetworkConnected()) {
                new NoInternetDialog().show(getHostActivity().getFragmentManager(), null);
            } else {
                UrlBuilder.hideHeader(webView.getWebView());
                webView.loadUrl(args.getString("url"));
            }
        }
        return root;
    }
}
