// Stand-in for Tencent X5's WebChromeClient (see WebView): page progress and window events.
package com.tencent.smtt.sdk;

public class WebChromeClient {
    public void onProgressChanged(WebView view, int newProgress) {
    }

    public void onCloseWindow(WebView window) {
    }
}
