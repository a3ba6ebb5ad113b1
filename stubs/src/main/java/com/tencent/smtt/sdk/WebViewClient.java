// Stand-in for Tencent X5's WebViewClient (see WebView): page events of an X5 WebView.
package com.tencent.smtt.sdk;

import android.graphics.Bitmap;

public class WebViewClient {
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
