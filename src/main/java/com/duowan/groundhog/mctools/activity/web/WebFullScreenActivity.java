/*
 * A full-screen activity that shows a web page or a video in a WebView, chosen by intent extras.
 * Plain pages get a timestamp query, video mode wraps the link in an iframe player page, and the
 * html flag plays the link in a video tag. VideoChromeClient swaps the WebView out of its
 * container for a page's full-screen video view and back again. It shares customView,
 * customViewCallback and inCustomView with the back-key handlers, so Back first leaves full
 * screen, then steps back through history, then closes. Outside video mode, a JavaScript object
 * named mctools lets pages read app info and ask the app to open images, videos, downloads,
 * comments, links or a share.
 */
package com.duowan.groundhog.mctools.activity.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.baiduvideo.VideoPlayingActivity;
import com.duowan.groundhog.mctools.activity.comment.CommentActivity;
import com.duowan.groundhog.mctools.activity.web.service.VideoDownloadService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.LoadingDialog;
import com.selbezo.compat.ReadwVideo;
import com.selbezo.core.crash.LogRecorder;
import com.selbezo.model.entity.JsToJavaResponse;
import com.selbezo.model.entity.WebEntity;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.LogUtil2;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Map;

public class WebFullScreenActivity extends Activity {

    private final String tag = "WebNormalActivity";
    private WebView webView;

    private String url;
    private boolean supportZoom;
    /** true = 视频模式：不加随机后缀，用播放器壳加载，不注入 JS 桥 */
    private boolean videoMode;
    /** true = 用 <video> 标签直接播放 url */
    private boolean readwHtmlPage;
    private LoadingDialog loadingDialog;

    WebEntity webEntity;

    /**
     * A non-null customView, together with inCustomView set to true, means the WebView has been
     * taken out of videoContainer and this page-supplied view shown in its place.
     * customViewCallback is the matching callback used to hand the view back.
     */
    private View customView = null;
    private FrameLayout videoContainer = null;
    private WebChromeClient chromeClient = null;
    private WebChromeClient.CustomViewCallback customViewCallback = null;
    private boolean inCustomView = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.web_nomarl);
        // The extras read are url, readwVideo, readwHtml and isSupportZoom, with contribute_url as
        // the fallback address.
        String tmp = getIntent().getStringExtra("url");
        videoMode = getIntent().getBooleanExtra("readwVideo", false);
        readwHtmlPage = getIntent().getBooleanExtra("readwHtml", false);
        // 非视频模式加时间戳参数，避免 WebView 缓存
        url = videoMode ? tmp : (tmp + "?t=" + System.currentTimeMillis());
        // This check runs after url is built, so a missing or empty url extra is replaced entirely
        // by contribute_url with no timestamp. For example, a null extra first becomes
        // "null?t=<millis>" and is then overwritten.
        if (tmp == null || tmp.equals("")) {
            url = getIntent().getStringExtra("contribute_url");
        }
        supportZoom = getIntent().getBooleanExtra("isSupportZoom",false);

        webView = (WebView) findViewById(R.id.web);
        videoContainer = (FrameLayout) findViewById(R.id.framelayout);
        webView.getSettings().setJavaScriptEnabled(true);// 设置支持javascript脚本
        // The client is kept in a field so the key handlers and onCompletion can call
        // onHideCustomView on this same object.
        chromeClient = new VideoChromeClient();
        webView.setWebChromeClient(chromeClient);


        // Multiple-window support, together with automatic window opening, routes window.open
        // calls from pages to VideoChromeClient.onCreateWindow.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);// 让JavaScript自动打开窗口，默认false
        webView.getSettings().setJavaScriptEnabled(true);

        if (videoMode) {
            // H5 视频：允许媒体自动播放；UA 去掉 "; wv"；黑色背景
            try {
                WebSettings s = webView.getSettings();
                // This lets embedded players start without a tap, matching the autoplay attributes
                // in the generated wrapper pages.
                s.setMediaPlaybackRequiresUserGesture(false);
                s.setDomStorageEnabled(true);
                String ua = s.getUserAgentString();
                // Only the "; wv" token is removed, so the user agent reads like a regular
                // browser's and is otherwise left as the WebView reports it.
                if (ua != null && ua.contains("; wv")) {
                    s.setUserAgentString(ua.replace("; wv", ""));
                }
                webView.setBackgroundColor(android.graphics.Color.BLACK);
            } catch (Throwable ignore) {
            }
            // 在视频上浮一个「✕」关闭按钮
            try {
                // Sizes are dp values multiplied by density. At density 3.0 the 36 dp button is
                // 108 px square, its 18 dp corner radius (half the side) makes it round, and both
                // margins are 24 px.
                final float d = getResources().getDisplayMetrics().density;
                android.widget.TextView closeBtn = new android.widget.TextView(this);
                closeBtn.setText("\u2715"); // ✕ 关闭符号
                closeBtn.setTextSize(18f);
                closeBtn.setTextColor(0xFFFFFFFF);
                closeBtn.setGravity(android.view.Gravity.CENTER);
                android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
                bg.setColor(0x99000000);
                bg.setCornerRadius(18f * d);
                closeBtn.setBackground(bg);
                int size = (int) (36f * d);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
                lp.gravity = android.view.Gravity.TOP | android.view.Gravity.LEFT;
                lp.leftMargin = (int) (8f * d);
                lp.topMargin = (int) (8f * d);
                closeBtn.setLayoutParams(lp);
                closeBtn.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        // finish() is overridden below, so this button steps back through WebView
                        // history when it can and closes the activity only when no history is
                        // left.
                        finish();
                    }
                });
                // The button is added last to videoContainer, so it is drawn over the children
                // added before it. Failures in these optional tweaks are swallowed so the page
                // still loads.
                videoContainer.addView(closeBtn);
            } catch (Throwable ignore) {
            }
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                showLoading("正在加载中，请稍等。。。");
                // 非视频模式且尚无时间戳参数时加随机后缀防缓存
                final String loadUrl = (videoMode || url.indexOf("?t=") != -1)
                        ? url : (url + "?t=" + System.currentTimeMillis());
                WebFullScreenActivity.this.url = loadUrl;
                view.loadUrl(loadUrl);

                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // This and onReceivedError are the only places the loading dialog from showLoading
                // is dismissed.
                hideLoading();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                hideLoading();
            }

        });
        // 返回键：全屏播放时先退出全屏，否则退回上一级 H5 页面
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The WebView only handles Back while it has history. With no history, it returns
                // false and the key reaches the activity's onKeyDown.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (webView.canGoBack()) {
                        if (inCustomView) {
                            // 先退出全屏播放
                            chromeClient.onHideCustomView();
                            return false;
                        } else {
                            // 回退到上一级 H5 页面
                            webView.goBack();
                            return true;
                        }
                    }
                    // 没有可回退的 H5 页面了，交给 Activity 处理
                }
                return false;
            }
        });

        loadContent();

        // 视频模式不注入 mctools 桥
        if(!videoMode) {
            // Pages reach JsToJava as window.mctools, and only its @JavascriptInterface methods
            // can be called from script.
            webView.addJavascriptInterface(new JsToJava(), "mctools");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil2.log(tag, "come into onPause");
        // The WebView is told about the activity's pause and resume so it can pause and resume its
        // own processing.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.removeAllViews();
            webView.destroy();
        }
        LogUtil2.log(tag, "come into onDestroy");
        super.onDestroy();
    }

    public void showLoading(String msg) {
        try {
            // The dialog is created on first use and reused after that. Any exception from showing
            // it is printed and ignored.
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
            }
            loadingDialog.showMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideLoading() {
        try {
            if (null != loadingDialog) {
                loadingDialog.dismissDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadContent() {
        // With no network, nothing loads and only the no_wifi view shows. Otherwise exactly one
        // path runs, tested in this order: video-tag page, short-link resolution, iframe player,
        // plain load.
        if (NetToolUtil.isNetworkAvailable(this)) {
            if (readwHtmlPage) {
                // 用 <video> 标签直接播放 url
                String html = "<!DOCTYPE html><html><head>"
                        + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no\">"
                        + "<style>html,body{margin:0;padding:0;background:#000;height:100%;overflow:hidden}"
                        + "video{width:100%;height:100%;object-fit:contain;background:#000}</style></head>"
                        + "<body><video src=\"" + (url == null ? "" : url.replace("\"", "%22"))
                        + "\" controls autoplay playsinline webkit-playsinline preload=\"metadata\"></video></body></html>";
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            } else if (url != null && url.indexOf("b23.tv") >= 0) {
                // B 站短链先解析到真实链接
                final String raw = url;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String real = ReadwVideo.resolvePlayerUrl(raw);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (isFinishing()) return;
                                    loadPlayer(real != null ? real : raw);
                                } catch (Throwable ignore) {
                                }
                            }
                        });
                    }
                }, "readw-video-resolve").start();
            } else if (videoMode) {
                // 视频模式用播放器壳加载
                loadPlayer(url);
            } else {
                webView.loadUrl(url);
            }
            // no_wifi is hidden as soon as a load path has started, even when the short-link load
            // is still pending on its thread.
            findViewById(R.id.no_wifi).setVisibility(View.GONE);
        } else {
            findViewById(R.id.no_wifi).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 用 iframe 包装视频链接加载；baseUrl 为 youku 链接时取 player.youku.com，否则取 player.bilibili.com。
     * 加载失败时直接加载该链接。
     */
    private void loadPlayer(String videoUrl) {
        try {
            // The base URL comes from a case-insensitive substring test on the link and sets the
            // wrapper page's origin. String.valueOf turns a null link into "null" in the src.
            String baseUrl = videoUrl != null && videoUrl.toLowerCase().contains("youku")
                    ? "https://player.youku.com" : "https://player.bilibili.com";
            String html = "<!DOCTYPE html><html><head>"
                    + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no\">"
                    + "<style>html,body{margin:0;padding:0;background:#000;height:100%;overflow:hidden}"
                    + "iframe{width:100%;height:100%;border:0;display:block}</style></head>"
                    + "<body><iframe src=\"" + String.valueOf(videoUrl).replace("\"", "%22")
                    + "\" allowfullscreen allow=\"autoplay; fullscreen; encrypted-media\" "
                    + "frameborder=\"0\" scrolling=\"no\"></iframe></body></html>";
            webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
        } catch (Throwable t) {
            // If building or loading the wrapper throws, the link is loaded directly instead.
            webView.loadUrl(videoUrl); // 极端兜底
        }
    }

    @Override
    public void finish() {
        // 能回退时先回退网页
        if (webView.canGoBack()) {
            webView.goBack();
            webEntity = null;
        } else {
            super.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves full-screen video, and otherwise goes through finish(), which steps
        // back or closes. All keys return false from here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (inCustomView) {
                chromeClient.onHideCustomView();
                return false;
            } else {

                finish();
                return false;
            }
        }
        return false;
    }


    public void openComment(boolean focus,String objId) {
        // resourceType is fixed at 1, and focus is passed through to CommentActivity unchanged.
        Intent intent = new Intent(this, CommentActivity.class);
        intent.putExtra("resourceType", 1);
        intent.putExtra("objectId", objId);
        intent.putExtra("focus", focus);
        startActivity(intent);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This only logs the new orientation. Nothing is rebuilt here.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LogUtil2.log(tag, " onConfigurationChanged ->ORIENTATION_LANDSCAPE");
        } else {
            LogUtil2.log(tag, " onConfigurationChanged ->ORIENTATION_PORTRAIT");
        }
    }


    public class VideoChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            LogUtil2.log(tag, "Video completo");
            // When playback completes, the full-screen view is left through the shared client.
            chromeClient.onHideCustomView();
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // Returning false marks the error as unhandled, which makes MediaPlayer go on to call
            // its completion listener, and that leaves full screen.
            return false;
        }


        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The page's new window is served by a fresh WebView with JavaScript on and this same
            // chrome client. It is handed back through WebViewTransport, the message is sent, and
            // true reports the window as created.
            WebView newView = new WebView(WebFullScreenActivity.this);
            newView.getSettings().setJavaScriptEnabled(true);
            newView.setWebChromeClient(this);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            try {
                // Only one full-screen view is shown at a time: a second request is told at once
                // that it was hidden. Otherwise the WebView is swapped out for the supplied view,
                // the callback is kept for onHideCustomView, and the screen is forced to
                // landscape. Exceptions are swallowed.
                if (customView != null) {
                    callback.onCustomViewHidden();
                } else {
                    inCustomView = true;
                    videoContainer.removeView(webView);
                    videoContainer.addView(view);
                    customView = view;
                    customViewCallback = callback;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void onHideCustomView() {
            try {
                // The early return makes repeated calls, from the back key and from completion, do
                // nothing after the first.
                if (customView == null)
                    return;
                // This reverses onShowCustomView. It removes the full-screen view, puts the
                // WebView back at the end of the container, notifies the page through the saved
                // callback, and forces portrait rather than restoring the earlier orientation.
                inCustomView = false;
                videoContainer.removeView(customView);
                customView = null;
                videoContainer.addView(webView);
                customViewCallback.onCustomViewHidden();
                // Show the content view.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            } catch (Exception e) {

            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        //最初显示
        @Override
        public View getVideoLoadingProgressView() {
            // While the video loads, an empty full-size FrameLayout is shown.
            FrameLayout frameLayout = new FrameLayout(WebFullScreenActivity.this);
            frameLayout.setLayoutParams(new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            return frameLayout;
        }
    }

    private class JsToJava {
        @JavascriptInterface
        public void showSource(String html) {
        }

        @JavascriptInterface
        public String getAppVersionInfo() {
            PackageManager packageManager = getPackageManager();
            PackageInfo packInfo = null;
            String versionName="";
            int versionCode=0;
            try{
                packInfo = packageManager.getPackageInfo(getPackageName(),0);

                versionName = packInfo.versionName;
                versionCode = packInfo.versionCode;
                StringBuffer appCookies=new StringBuffer();
                Map<String, String> map = ((MyApplication) getApplicationContext()).getAppCookies();
                if (map != null && map.size()> 0) {
                    appCookies.append("{");
                    for (Map.Entry<String, String> entry : map.entrySet()){
                        appCookies.append("\"" + entry.getKey()+ "\":");
                        appCookies.append( "\"" + entry.getValue() + "\"," );
                    }
                    // This drops the trailing comma left after the last key/value pair.
                    appCookies.deleteCharAt(appCookies.length() - 1);
                    appCookies.append("}");
                } else {
                    appCookies.append( "\"\"");
                }
                LogRecorder.getInstance().record("web view", " getAppVersionInfo versionName = " + versionName);
                LogRecorder.getInstance().flush();
                return "{\"versionName\":\"" + versionName
                        + "\",\"versionCode\":\"" + versionCode
                        + "\",\"appCookies\":" + appCookies.toString()
                        + "}";
            }catch(Exception e){
                LogRecorder.getInstance().record("web view", "exception = " + e.getMessage());
                LogRecorder.getInstance().flush();
                e.printStackTrace();
            }
            return null;

        }

        @JavascriptInterface
        public void clickContent(String jsonObj) {
            // webview和 js无返回消息
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<JsToJavaResponse>() {
                }.getType();
                final JsToJavaResponse jsToJavaResponse = gson.fromJson(jsonObj, type);
                final String objectId = jsToJavaResponse.getObjectId();
                final String responseType = jsToJavaResponse.getType();
                final String src = jsToJavaResponse.getSrc();
                final String text = jsToJavaResponse.getText();
                final String image = jsToJavaResponse.getImage();
                final long fileSize = jsToJavaResponse.getFileSize();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The image type opens WebBigImageActivity with position, count and
                            // the image list. The cast means the list must be Serializable, or the
                            // swallowed catch ends the action.
                            if ("image".equals(responseType)) {
                                Intent intent = new Intent(WebFullScreenActivity.this, WebBigImageActivity.class);
                                intent.putExtra("position", jsToJavaResponse.getPosition());
                                intent.putExtra("count", jsToJavaResponse.getCount());
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("images", (Serializable) jsToJavaResponse.getImages());
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else if ("video".equals(responseType)) {
                                String videoTitle = text;
                                // vid is empty when the page sends no vars, and the text field
                                // serves as the video title.
                                String vid = (jsToJavaResponse.getVars() != null)? jsToJavaResponse.getVars().getVid() : "";
                                VideoPlayingActivity.launch(WebFullScreenActivity.this, vid, src, videoTitle, 0,jsToJavaResponse.getItems());
                            } else if ("download".equals(responseType)) {
                                Intent intent = new Intent(WebFullScreenActivity.this, VideoDownloadService.class);
                                intent.putExtra("uri", src);
                                intent.putExtra("title", text);
                                // The page's image path is added after a fixed host prefix. vid is
                                // added only when vars are present.
                                intent.putExtra("image", "http://img.cdn.example" + image);
                                intent.putExtra("size", fileSize);
                                if (jsToJavaResponse.getVars() != null) {
                                    intent.putExtra("vid", jsToJavaResponse.getVars().getVid());
                                }
                                startService(intent);
                            } else if ("comment".equals(responseType)) {
                                openComment(false,objectId);
                            } else if ("outerLink".equals(responseType) || "innerLink".equals(responseType)) {
                                UiUtil.openUrl(WebFullScreenActivity.this, src);
                            } else if ("qq2pc".equals(responseType)) {
                                // The share type needs the messaging app's package to be
                                // installed. Without it, a toast is shown and the action stops.
                                // Otherwise src and text are shared, joined by a newline and a
                                // tab.
                                if (!McInstallInfoUtil.isAppInstalled(WebFullScreenActivity.this, "com.tencent.mobileqq")) {
                                    ToastUtil.show(WebFullScreenActivity.this, getResources().getString(R.string.uninstall_qq));
                                    return;
                                }
                                GameUtils.shareToQq(WebFullScreenActivity.this,"","",src + "\n\t" + text,null);
                            } else {
                                // Any other or missing type only shows the invalid-link toast.
                                ToastUtil.show(WebFullScreenActivity.this, getResources().getString(R.string.invalid_link));
                            }
                        } catch (Throwable t) {
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
