/*
 * Shows a web page given by the intent's url extra inside a WebView, with an optional title from
 * the title extra. loadPage loads it when online or shows the offline panel, whose refresh button
 * calls loadPage again. The chrome client hides the loading indicator past half progress, and the
 * view client hides it on error. Pages can call viewTuji through the mctools bridge, which saves
 * the passed text to a file and opens the caricature reader.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.caricature.CaricatureReadActivity;
import com.selbezo.core.crash.LogRecorder;
import com.selbezo.util.FileUtil;
import com.selbezo.util.NetToolUtil;

import java.io.File;

public class ShowAllTopicActivity extends BaseActionBarActivity {

    WebView webView;

    public void loadPage() {

        Intent intent = getIntent();
        String baseUrl = intent.getStringExtra("url");
        // With no url extra nothing is loaded and the offline panel keeps its state, but the
        // refresh listener is still set below.
        if(baseUrl!=null) {
            if (NetToolUtil.isNetworkAvailable(this)) {
                findViewById(R.id.connet_view).setVisibility(View.GONE);
                showLoading();
                webView.loadUrl(baseUrl);
            } else {
                findViewById(R.id.connet_view).setVisibility(View.VISIBLE);
            }
        }
        View networkView = findViewById(R.id.connet_view);
        View reflash = networkView.findViewById(R.id.reflash);
        final ShowAllTopicActivity activity = this;
        // Each call installs a new listener in place of the old one, so repeated retries do not
        // pile up handlers.
        reflash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.loadPage();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_all_topic_layout);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        if (title != null) {
            setTitleText(title);
        }

        webView = (WebView) findViewById(R.id.web_view);

        // 设置WebView属性，能够执行Javascript脚本
        webView.getSettings().setJavaScriptEnabled(true);
        // 支持多窗体
        webView.getSettings().setSupportMultipleWindows(true);
        // 隐藏滚动条
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // 支持js打开新窗口
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // 禁止缩放
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        final ShowAllTopicActivity activity = this;
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The indicator is dropped as soon as progress passes 50 (for example at 51),
                // before the page fully finishes.
                if (newProgress > 50) {
                    if (activity.isLoading()) {
                        activity.hideLoading();
                    }
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true consumes every navigation the page starts, so links tapped inside
                // it do not load a new page in this WebView.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                activity.hideLoading();
            }

        });
        loadPage();
        // Exposes JsToJava to page scripts as the global mctools object.
        webView.addJavascriptInterface(new JsToJava(), "mctools");
    }

    private class JsToJava {
        final ShowAllTopicActivity activity = ShowAllTopicActivity.this;

        @JavascriptInterface
        public void viewTuji(String info) {
            // Bridge calls arrive on a WebView background thread. The payload is written to
            // caricature_json in the app's files directory, and the intent carries no extras, so
            // the reader gets the data only from that file.
            FileUtil.writeFile(activity.getFilesDir().getPath() + File.separator + "caricature_json", info, false);
            LogRecorder.getInstance().record("ShowAllTopicActivity", "enter viewTuji");
            Intent intent = new Intent(activity, CaricatureReadActivity.class);
            activity.startActivity(intent);
        }
    }
}
