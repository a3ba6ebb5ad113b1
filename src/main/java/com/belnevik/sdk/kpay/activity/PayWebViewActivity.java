package com.belnevik.sdk.kpay.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belnevik.sdk.kpay.KPaySDK;
import com.belnevik.sdk.kpay.listener.PayResultListener;
import com.belnevik.sdk.kpay.poll.PayOrderPoller;

/**
 * 支付webview，用于h5支付
 */
public class PayWebViewActivity extends Activity {
    private String url;
    private FrameLayout container;
    private WebView webView;
    private Handler handler;
    private long retryMs; //重试间隔
    private String orderId;
    private ProgressBar progressBar;
    private PayOrderPoller statusPoller;
    /**
     * Stays true until the failed-launch path reports onError, so onBackPressed does not also
     * report onPending for that order.
     */
    private boolean notifyPending = true;
    private PayWebViewClient webViewClient = new PayWebViewClient();
    /**
     * True until an external wallet app has been started once; while true, scheme links are opened
     * no matter how recently the activity resumed.
     */
    private boolean firstJump = true;
    private long lastResumeTime = 0;

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first and finishes the activity; any exception from it or from
        // the listener is printed and swallowed.
        try {
            super.onBackPressed();
            PayResultListener payResultListener = KPaySDK.getApi().getPayResultListener();
            if (notifyPending && payResultListener != null) {
                payResultListener.onPending(orderId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void readIntentExtras() {
        if (getIntent() != null) {
            url = getIntent().getStringExtra("URL");
            orderId = getIntent().getStringExtra("orderId");
            // A missing extra gives 10000; with no Intent at all, url and orderId stay null and
            // retryMs stays 0.
            retryMs = getIntent().getLongExtra("retryMs", 10000);
        }
        // Created on the thread running onCreate, and later passed to PayOrderPoller.
        handler = new Handler();
    }

    private void buildLayout() {
        final LinearLayout rootView = new LinearLayout(this);
        rootView.setOrientation(LinearLayout.VERTICAL);

        container = new FrameLayout(this);
        // A height of 0 with weight 1 lets the container take all the vertical space of the root
        // layout.
        final LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0);
        containerParams.weight = 1;
        container.setLayoutParams(containerParams);

        webView = new WebView(this);
        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webViewParams);

        progressBar = new ProgressBar(this);
        FrameLayout.LayoutParams pbParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pbParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(pbParams);

        container.addView(webView);
        // Added after the WebView, so the spinner is drawn centered above it until onPageFinished
        // hides it.
        container.addView(progressBar);

        rootView.addView(container);

        setContentView(rootView);

        webView.setWebViewClient(webViewClient);
        // Loads an empty document, then clears cache, form data and history so the payment page
        // starts without earlier state.
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();

        WebSettings webSetting = webView.getSettings();
        {//ua
            String ua = webSetting.getUserAgentString();
            // A null user agent becomes an empty string, so the result is just " KPayWebBrowser".
            if (ua == null) {
                ua = "";
            }
            ua += " KPayWebBrowser";
            webSetting.setUserAgentString(ua);
        }

        webSetting.setJavaScriptCanOpenWindowsAutomatically(false); // 不允许JS自动打开新窗口
        webSetting.setUseWideViewPort(true); // 支持viewport
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); // 支持内容重新布局
        webSetting.setJavaScriptEnabled(true);
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setSupportZoom(true);
        webSetting.setLoadWithOverviewMode(true);

        // 加载页面
        if (!TextUtils.isEmpty(url)) {
            // Only reached for a non-empty URL; otherwise the WebView stays on the blank document
            // and the spinner keeps showing.
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring firstJump before the page loads keeps a recreated activity from treating the
        // next wallet link as the first one.
        if (savedInstanceState != null) {
            firstJump = savedInstanceState.getBoolean("firstJump", true);
        }

        // This must run before buildLayout, which reads url.
        readIntentExtras();
        buildLayout();
    }

    @Override
    public void onDestroy() {
        // Stops the poller before the WebView goes away; because the field is nulled, a later
        // success link would create a new poller.
        if (statusPoller != null) {
            statusPoller.destroy();
            statusPoller = null;
        }

        if (webView != null) {
            // The WebView is detached from its parent before destroy() is called.
            if (container != null) {
                container.removeView(webView);
            }
            webView.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records the latest return to the foreground, such as after the wallet app closes;
        // shouldOverrideUrlLoading measures wallet links against this time.
        lastResumeTime = System.currentTimeMillis();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("firstJump", firstJump);
        super.onSaveInstanceState(outState);
    }

    class PayWebViewClient extends WebViewClient {
        /**
         * Set by any resource load and cleared at the next page finish, so the spinner is hidden
         * only after a page that loaded at least one resource.
         */
        private boolean resourceLoaded = false;

        @Override
        public void onLoadResource(WebView view, String s) {
            super.onLoadResource(view, s);
            resourceLoaded = true;
        }

        @Override
        public void onPageFinished(WebView view, String s) {
            super.onPageFinished(view, s);
            if (resourceLoaded) {
                resourceLoaded = false;
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String s, Bitmap bitmap) {
            Log.i("PayWebViewActivity", "onPageStarted:" + s);
            super.onPageStarted(webView, s, bitmap);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String s) {
            // Returning true while finishing stops the WebView from loading anything further.
            if (isFinishing()) {
                return true;
            }

            // 微信H5支付、手机QQ钱包web支付接入
            if (s.startsWith("weixin://") || s.startsWith("mqqapi://")) {
                long jumpTime = System.currentTimeMillis();
                // Example: if the activity resumed at t=10000, a link at t=11500 gives 1500, which
                // is not over 2000, so the link is dropped once a jump has succeeded; a link at
                // t=12500 gives 2500 and opens the app again.
                if (firstJump || (jumpTime - lastResumeTime) > 2000) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri uri = Uri.parse(s);
                    intent.setData(uri);
                    try {
                        PayWebViewActivity.this.startActivity(intent);
                        firstJump = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(PayWebViewActivity.this, "打开第三方客户端失败", Toast.LENGTH_LONG).show();
                        PayResultListener payResultListener = KPaySDK.getApi().getPayResultListener();
                        // The error is reported and the activity finished only when a listener is
                        // registered; otherwise the page stays open after the toast.
                        if (null != payResultListener) {
                            payResultListener.onError(orderId, -10004, "打开第三方客户端失败");
                            notifyPending = false;
                            finish();
                        }
                    }
                }

                // Returns true whether or not the app was launched, so the WebView never tries to
                // load the scheme itself.
                return true;
            } else if (s.startsWith("kpay://pay/success")) {
                // One poller per activity; each later success link calls start() again on the same
                // instance.
                if (statusPoller == null) {
                    statusPoller = new PayOrderPoller(PayWebViewActivity.this, handler, orderId, 5000, 1000);
                }
                statusPoller.start();
                return true;
            } else {
                // All other URLs get the default WebViewClient handling.
                return super.shouldOverrideUrlLoading(view, s);
            }

        }
    }
}
