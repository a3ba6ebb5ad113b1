/*
 * Hosts a full-screen WebView page for a sign-in lucky draw. launch starts the activity, and
 * onCreate hides the title and builds the WebView through setupWebView. setupWebView configures
 * settings and installs clients for error logging, a one-time reload and app-scheme links. It also
 * wires the back key to page history and, if the network is up, loads a URL carrying the
 * encrypted, URL-encoded login user id. The reloadAttempted flag is shared by all three error
 * callbacks. onDestroy detaches and destroys the WebView.
 */
package com.duowan.groundhog.mctools.activity.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.selbezo.core.crash.LogRecorder;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.XorCipher;

import java.net.URLEncoder;

public class LuckyRollActivity extends Activity {
    private WebView webView;
    /**
     * Starts false and is set by the first error of any kind, never reset, so a page gets at most
     * one automatic reload per activity instance.
     */
    private boolean reloadAttempted;

    public static void launch(Context context) {
        // A null context is ignored instead of starting anything.
        if (context != null) {
            Intent intent = new Intent(context, LuckyRollActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lucky_roll_activity);
        setupWebView();
    }

    private void setupWebView() {
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        // The "database" directory in the app's private storage is created if needed and given to
        // the WebView as its web database path.
        String appDir = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(appDir);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(false);
        // With app cache off and no-cache mode, every load goes to the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient());

        final LuckyRollActivity activity = this;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogRecorder.getInstance().record("luckyroll", "onPageFinished");
                LogRecorder.getInstance().flush();
                Log.d("luckroll", "onPageFinished()");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Each error is recorded and flushed at once, so the entry is written even if the
                // activity closes right after.
                LogRecorder.getInstance().record("luckyroll", "onReceivedError-" + (error == null ? "" : error.toString()));
                LogRecorder.getInstance().flush();
                Log.e("luckroll", "onReceivedError-" + (error == null ? "" : error.toString()));
                // retry loading the page only once
                if (!reloadAttempted) {
                    reloadAttempted = true;
                    activity.webView.reload();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                LogRecorder.getInstance().record("luckyroll", "onReceivedHttpError-" + (errorResponse == null ? "" : errorResponse.toString()));
                LogRecorder.getInstance().flush();
                Log.e("luckroll", "onReceivedHttpError-" + (errorResponse == null ? "" : errorResponse.toString()));
                // Shares the flag with the network and SSL error callbacks, so an HTTP error after
                // an earlier failure of any kind only logs.
                if (!reloadAttempted) {
                    reloadAttempted = true;
                    activity.webView.reload();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                LogRecorder.getInstance().record("luckyroll", "onReceivedError-" + (error == null ? "" : error.toString()));
                LogRecorder.getInstance().flush();
                Log.e("luckroll", "onReceivedSslError-" + (error == null ? "" : error.toString()));
                if (!reloadAttempted) {
                    reloadAttempted = true;
                    activity.webView.reload();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("yymctools://")) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse(url);
                        intent.setData(uri);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        Log.e("roll", e.toString());
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of BACK is consumed, and only while the page has history;
                // otherwise false lets the activity handle BACK and close.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_BACK
                        && activity.webView.canGoBack()) {
                    activity.webView.goBack(); // goBack()表示返回WebView的上一页面
                    return true;
                }
                return false;
            }
        });
        if (NetToolUtil.isNetworkAvailable(this)) {
            String encryptUserInfo = null;
            try {
                // The login user id is turned into text, encrypted with the cached value, and then
                // URL-encoded so it can sit in the query string. Any failure here returns without
                // loading a page or showing a message.
                String userInfo = XorCipher.encrypt(String.valueOf(MyApplication.getInstance().getLoginUserId()), CachedValueHolder.getCachedValue());
                encryptUserInfo = URLEncoder.encode(userInfo, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            String formatUrl = "http://%s/luckyDraw4Sign/luckyDrawIndex?userInfo=%s&f=%d";
            String host = "service.example";
            // The test host is chosen only when the environment field equals the test environment
            // value; a null environment keeps the default host.
            if (NetToolUtil.environment != null && NetToolUtil.environment.equals(NetToolUtil.testEnvironment)) {
                host = "service-test.example";
            }
            int f = 0;
            if (MyApplication.getInstance().isPrimaryFlavor()) {
                f = 1;
            } else if (MyApplication.getInstance().isSecondaryFlavor()) {
                f = 2;
            }
            String url = String.format(formatUrl, host, encryptUserInfo, f);
            webView.loadUrl(url);
        } else {
            // When offline, only a toast is shown and the WebView stays blank.
            ToastUtil.showToast(this, this.getString(R.string.connect_net));
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The WebView is removed from its parent before destroy, so the view hierarchy does
            // not keep a destroyed view.
            ViewGroup parent = (ViewGroup) webView.getParent();
            parent.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }
}
