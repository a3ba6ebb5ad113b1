/*
 * Hosts a WebView page inside MyContributeActivity and turns taps in that page into native
 * actions. onActivityCreated configures settings and clients, calls loadPage, wires the refresh
 * button and registers the mctools bridge. loadPage opens a bundled asset page when the network is
 * available, otherwise it shows a toast and the offline panel. The page sends JSON describing the
 * tapped element to clickContent, which parses it. On the UI thread it then opens an image viewer,
 * a video player, a download service, comments, a link or a share, chosen by the type field.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.baiduvideo.VideoPlayingActivity;
import com.duowan.groundhog.mctools.activity.comment.CommentActivity;
import com.duowan.groundhog.mctools.activity.web.WebBigImageActivity;
import com.duowan.groundhog.mctools.activity.web.service.VideoDownloadService;
import com.duowan.groundhog.mctools.activity.web.service.VideoTypeUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.UiUtil;
import com.selbezo.model.entity.JsToJavaResponse;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.io.Serializable;

public class StudyFragment extends BaseLoadingFragment {

    private WebView webView;
    private MyContributeActivity parentActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params from the XML are not applied.
        return inflater.inflate(R.layout.contribute_study_web_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be MyContributeActivity; any other host throws
        // ClassCastException here.
        parentActivity = (MyContributeActivity) getActivity();
        webView = (WebView) getView().findViewById(R.id.web);
        configureWebSettings();
        setWebClients();
        loadPage();
        getView().findViewById(R.id.reflash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPage();
            }
        });
        webView.addJavascriptInterface(new JsToJava(), "mctools");
    }

    public void loadPage() {

        // Although the page is a local asset, loading is gated on connectivity, so offline the
        // asset is not opened; the refresh button repeats this same check.
        if (NetToolUtil.isNetworkAvailable(parentActivity)) {
            getView().findViewById(R.id.connet_view).setVisibility(View.GONE);
            showLoading();
                String url = "file:///android_asset/readw-article.html?cid=1";
                webView.loadUrl(url);
        } else {
            showConnectNetToast();
            getView().findViewById(R.id.connet_view).setVisibility(View.VISIBLE);
        }
    }

    private void configureWebSettings() {
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 设置WebView属性，能够执行Javascript脚本
        webSettings.setLoadsImagesAutomatically(true); // 支持加载图片
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false); // 不允许js自动打开新窗口
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true); // 存储
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        // File access lets file pages such as the bundled asset load, while the two flags below
        // stop those pages from reaching other files or other origins through script.
        webSettings.setAllowFileAccess(true); // 支持静态文件
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDisplayZoomControls(false);//不显示webview缩放按钮
    }

    private void setWebClients() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every navigation itself, so links open in
                // place.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        // The null check covers a fragment destroyed before onActivityCreated ran; child views are
        // removed before the WebView is destroyed.
        if (this.webView != null) {
            this.webView.removeAllViews();
            this.webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * js和java通讯
     */
    private class JsToJava {

        @JavascriptInterface
        public void clickContent(String info) {
            Log.e("StudyFragment","--------info = "+info);
            try {
                // Malformed JSON throws and is caught below. Empty input makes Gson return null,
                // so the first getter throws and is caught too.
                JsToJavaResponse jsToJavaResponse = new Gson().fromJson(info, new TypeToken<JsToJavaResponse>() {
                }.getType());
                final String id = jsToJavaResponse.getObjectId();
                final String type = jsToJavaResponse.getType();
                final String src = jsToJavaResponse.getSrc();
                final String text = jsToJavaResponse.getText();
                final long fileSize = jsToJavaResponse.getFileSize();
                final String image = jsToJavaResponse.getImage();
                // JavascriptInterface methods run off the main thread, so the UI work is posted to
                // the activity's UI thread. Exceptions thrown inside the Runnable happen later and
                // are not caught by this try.
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ("image".equals(type)) {//大图
                            Intent webBigImageActivityIntent = new Intent(
                                    parentActivity, WebBigImageActivity.class);
                            // position and count go to the viewer as extras, and the cast into the
                            // bundle fails if the images list is not Serializable.
                            webBigImageActivityIntent.putExtra("position", jsToJavaResponse.getPosition());
                            webBigImageActivityIntent.putExtra("count", jsToJavaResponse.getCount());
                            Bundle mapbundle = new Bundle();
                            mapbundle.putSerializable("images", (Serializable) jsToJavaResponse.getImages());
                            webBigImageActivityIntent.putExtras(mapbundle);
                            startActivity(webBigImageActivityIntent);
                        } else if ("video".equals(type)) {//播放视频
                            String vid = null;
                            // Without vars the player gets a null vid and definition 0; otherwise
                            // VideoTypeUtils maps the current definition name to a code.
                            int definition = 0;
                            if (jsToJavaResponse.getVars() != null) {
                                vid = jsToJavaResponse.getVars().getVid();
                                definition = VideoTypeUtils.getTypeCode(jsToJavaResponse.getVars().curDefinition);
                            }
                            VideoPlayingActivity.launch(parentActivity, vid, src, text, definition, jsToJavaResponse.getItems());
                        } else if ("download".equals(type)) {//下载
                            Intent downloadIntent = new Intent(parentActivity, VideoDownloadService.class);
                            downloadIntent.putExtra("uri", src);
                            downloadIntent.putExtra("title", text);
                            // The image path from the page is appended to a fixed host prefix to
                            // form an absolute image address.
                            downloadIntent.putExtra("image", "http://img.gamecdn.example" + image);
                            downloadIntent.putExtra("size", fileSize);
                            if (jsToJavaResponse.getVars() != null) {
                                downloadIntent.putExtra("vid", jsToJavaResponse.getVars().getVid());
                            }
                            parentActivity.startService(downloadIntent);
                        } else if ("comment".equals(type)) { //评论
                            openComment(false, id);
                        } else if ("outerLink".equals(type) || "innerLink".equals(type)) {
                            // Outer and inner links share one path through UiUtil.openUrl.
                            UiUtil.openUrl((Context) parentActivity, src);
                        } else if ("qq2pc".equals(type)) {
                            // When the share target app's package is not installed, only a toast
                            // shows.
                            if (!McInstallInfoUtil.isAppInstalled(parentActivity, "com.tencent.mobileqq")) {
                                ToastUtil.showToast(parentActivity, getResources().getString(R.string.uninstall_qq));
                            } else {
                                // src and text are joined with a newline and a tab; for example,
                                // "a" and "b" give "a\n\tb".
                                String content = src + '\n' + '\t' + text;
                                GameUtils.shareToQq(parentActivity, "", "", content, null);
                            }
                        } else {
                            // Any other type, including a missing one, shows the invalid link
                            // toast.
                            ToastUtil.showToast(parentActivity, getResources().getString(R.string.invalid_link));
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void openComment(boolean focusComment, String objectId) {
        // Comments open with resource type 1 and the focus flag as given; the page's comment
        // action always passes false.
        Intent intent = new Intent(parentActivity, CommentActivity.class);
        intent.putExtra("resourceType", 1);
        intent.putExtra("objectId", objectId);
        intent.putExtra("focus", focusComment);
        parentActivity.startActivity(intent);
    }

}
