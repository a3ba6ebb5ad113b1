/*
 * Shows a web page named by intent extras in a WebView and links that page to the app in both
 * directions. onCreate reads the extras, configures the view and its listeners, then calls
 * reload() to load currentUrl. Links to the same host stay in the view and get a fresh timestamp
 * parameter. Other links and the custom scheme go to outside activities. After each page load the
 * page's JavaScript receives an encoded user id. The page calls back through the "mctools" bridge
 * (JsToJava) to supply share data, report clicks or request login. The fields read and written by
 * these callbacks are currentUrl, shareInfo, the two file-chooser callbacks and the
 * fullscreen-video fields.
 */
package com.duowan.groundhog.mctools.activity.web;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.baiduvideo.VideoPlayingActivity;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.comment.CommentActivity;
import com.duowan.groundhog.mctools.activity.web.service.VideoDownloadService;
import com.duowan.groundhog.mctools.share.SharePlaformActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.apiutil.MD5;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.LoadingDialog;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.crash.LogRecorder;
import com.selbezo.model.entity.IpInfo;
import com.selbezo.model.entity.JsToJavaResponse;
import com.selbezo.model.entity.ShareEntity;
import com.selbezo.model.entity.ShareInfoRespone;
import com.selbezo.model.entity.WebEntity;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.DeviceInfoHelper;
import com.selbezo.util.LogUtil2;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.XorCipher;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Activity that hosts one WebView. Its outer fields are shared with the anonymous clients,
 * WebNormalChromeClient and JsToJava, which all read and write them directly.
 */
public class WebNormalActivity extends BaseActionBarActivity {
    /**
     * Set to this in onCreate and used as the Context by inner classes and the bridge. It is null
     * until that assignment runs.
     */
    WebNormalActivity hostActivity;
    private WebView webView;
    /**
     * When true, the screen is locked to portrait and reportDeviceInfo runs after every finished
     * page load.
     */
    private boolean fromHelp; // 是否是我要我帮
    /**
     * The URL that reload() loads. It starts from the extras and is replaced on each in-view
     * navigation. It stays null if neither the "url" nor the "contribute_url" extra is given.
     */
    private String currentUrl;
    /**
     * Single-Uri chooser callback, answered in onActivityResult under request code 2 and cleared
     * after one delivery.
     */
    private ValueCallback<Uri> filePathCallback;
    /**
     * Multi-Uri chooser callback, set by onShowFileChooser and answered under request code 1. A
     * pending one is answered with null before a new one replaces it, so each callback receives
     * exactly one value.
     */
    private ValueCallback<Uri[]> filePathCallbacks;
    /**
     * A "file:" URI string for the camera capture file. It is used as the result when the chooser
     * returns OK with no Intent data.
     */
    private String imagePath;
    private LoadingDialog loadingDialog; // 加载中显示

    private final String TAG = "WebNormalActivity";

    /**
     * Non-null only while a page's fullscreen video view is in videoContainer. It acts as the
     * guard that makes show and hide run once each.
     */
    private View customView = null;
    private FrameLayout videoContainer = null;
    private WebChromeClient chromeClient = null;
    private CustomViewCallback customViewCallback = null;
    /**
     * Mirrors customView != null. The back-key handlers check it and leave fullscreen instead of
     * navigating.
     */
    private boolean isFullscreen = false;
    /**
     * Host of the starting URL, compared case-insensitively in shouldOverrideUrlLoading. Links to
     * any other host open outside the view. When it is null, that comparison is skipped.
     */
    private String trustedHost = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps here run in a fixed order: the layout is set before any findViewById,
        // hostActivity and the listeners are in place before the first load, and reload() comes
        // last, once every client is attached.
        super.onCreate(savedInstanceState);
        fromHelp = getIntent().getBooleanExtra("fromHelp", false);
        if (fromHelp) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.web_nomarl);

        boolean noBar = getIntent().getBooleanExtra("noBar", false); // 是否隐藏标题栏

        if (noBar) {
            try {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().hide();
                }
            } catch (Throwable ignore) {
            }

        }

        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");
        if (url != null && !url.equals("")) {
            currentUrl = url + (url.indexOf('?') >= 0 ? "&t=" : "?t=") + System.currentTimeMillis();
        } else {
            currentUrl = getIntent().getStringExtra("contribute_url");
        }
        hostActivity = this;
        // Parsing happens only when currentUrl is set. A null URL leaves trustedHost null, which
        // turns off the host check for later links.
        trustedHost = currentUrl == null ? null : Uri.parse(currentUrl).getHost();
        setTitleText(title);
        setBackKeyEnabled(true);
        webView = (WebView) findViewById(R.id.web);
        videoContainer = (FrameLayout) findViewById(R.id.framelayout);
        // With multiple windows on, window.open and target links go through onCreateWindow in
        // WebNormalChromeClient.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setHorizontalScrollBarEnabled(true);// 水平滚动条可用
        webView.setVerticalScrollBarEnabled(true); // 垂直滚动条可用
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true); // enable Local Storage
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // The refresh button calls reload(), which re-checks the network and reloads currentUrl as
        // it is, without a new timestamp.
        findViewById(R.id.reflash).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    if (filename == null || filename.length() == 0 || filename.indexOf(".php") >= 0 || filename.indexOf("backup") >= 0) {
                        filename = "READW备份-" + System.currentTimeMillis() + ".zip";
                    }
                    Request request = new Request(Uri.parse(url));
                    if (userAgent != null) {
                        request.addRequestHeader("User-Agent", userAgent);

                    }

                    if (mimetype != null && mimetype.length() > 0) {
                        request.setMimeType(mimetype);
                    }
                    request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "READW/" + filename);
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    if (dm != null) {
                        dm.enqueue(request);
                        ToastUtil.showToast(getApplicationContext(), "已开始下载：" + filename);
                        // Returning here skips the fallback below. The fallback is reached only
                        // when the manager is unavailable or a step above threw.
                        return;
                    }
                } catch (Throwable tr) {
                    Log.e("WebViewSetting", "download via DownloadManager failed", tr);
                }
                // 系统下载不可用时交给其他应用处理
                try {
                    // If DownloadManager cannot be used, the URL is offered to any activity that
                    // views it. NEW_TASK is needed because the application context starts it, and
                    // a failure there is dropped.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                } catch (Throwable ex) {
                }
            }
        });
        // Page scripts reach the JsToJava methods as window.mctools.<name>. Only methods marked
        // @JavascriptInterface are visible to them.
        webView.addJavascriptInterface(new JsToJava(), "mctools");
        chromeClient = new WebNormalChromeClient();
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("yymctools://")) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // True is returned even when no activity handles the scheme, so a failed
                    // launch still never loads the scheme in the view.
                    return true;
                }
                // A URL without a host also counts as foreign, because getHost() returns null and
                // equalsIgnoreCase(null) is false.
                if (trustedHost != null && !trustedHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // The dialog is closed again in onPageFinished or onReceivedError, whichever comes
                // first for this load.
                showLoading("正在加载中，请稍等。。。");
                if (url.indexOf("?t=") != -1) {
                } else {
                    url = url + (url.indexOf('?') >= 0 ? "&t=" : "?t=") + System.currentTimeMillis();
                }
                // currentUrl is recorded before loading, so the refresh button reloads the page
                // that was navigated to last.
                currentUrl = url;
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String title) {
                // After each page, help pages receive the device report. Logged-in users' pages
                // get onResume("<id>"), where the id is XorCipher.encrypt of the user id with the
                // cached key, URL-encoded as UTF-8 so that it fits inside the quoted JS literal.
                super.onPageFinished(view, title);
                if (fromHelp) {
                    reportDeviceInfo();
                }
                try {
                    if (MyApplication.getInstance().isLoggedIn()) {
                        if (webView != null) {
                            try {
                                WebNormalActivity.this.webView.loadUrl(String.format("javascript:onResume(\"%s\")",
                                        URLEncoder.encode(
                                                XorCipher.encrypt(String.valueOf(MyApplication.getInstance().getLoginUserId()),
                                                        CachedValueHolder.getCachedValue()), "UTF-8")));
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }

                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
                hideLoading();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Only the loading dialog is closed on an error. currentUrl keeps the failed URL,
                // so refresh retries it.
                hideLoading();
            }
        });
        webView.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back with WebView history steps back one page. In fullscreen it hides the video
                // first and returns false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
                        if (isFullscreen) {
                            chromeClient.onHideCustomView();
                            return false;
                        }
                        webView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });
        reload();
    }

    @Override
    protected void onPause() {
        // WebView.onPause and onResume exist only from API 11, hence the version checks. They
        // pause and resume the page's timers and media along with the activity.
        super.onPause();
        LogUtil2.log(TAG, "come into onPause");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        }
        try {
            // The Handler is created in onResume on the main thread, so the delayed call runs
            // there. It repeats the onResume(...) JS call from onPageFinished 1000 ms after the
            // activity resumes, again only for a logged-in user.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MyApplication.getInstance().isLoggedIn()) {
                        try {
                            WebNormalActivity.this.webView.loadUrl(String.format("javascript:onResume(\"%s\")",
                                    URLEncoder.encode(
                                            XorCipher.encrypt(String.valueOf(MyApplication.getInstance().getLoginUserId()),
                                                    CachedValueHolder.getCachedValue()), "UTF-8")));
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                }
            }, 1000);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent and emptied before destroy(), and all of this
        // runs before super.onDestroy().
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
        }
        LogUtil2.log(TAG, "come into onDestroy");
        super.onDestroy();
    }

    /**
     * Share data sent by the current page through actionShareEntity. It is cleared in finish() on
     * each step back through the history, so an earlier page must send its own data again before
     * the icon returns.
     */
    WebEntity shareInfo = null;

    public void setShareEnabled(final boolean enabled) {
        // Posted to the UI thread because the bridge calls this from a WebView background thread,
        // and icon changes must run on the UI thread. The click handler re-checks shareInfo at
        // click time, so a cleared value makes the icon do nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    setRightIconBackground(R.drawable.share_icon);
                    showRightIcon(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (shareInfo == null) {
                                return;
                            }
                            share();
                        }
                    });
                } else {
                    hideRightIcons();
                }
            }
        });
    }


    /**
     * 打开分享界面
     */
    public void share() {
        // Reads shareInfo without a null check; the icon's click handler makes sure it is non-null
        // before calling. The title, description, URL and image are copied into the entity sent to
        // SharePlaformActivity.
        ShareEntity shareEntity = new ShareEntity();
        shareEntity.setTitle(shareInfo.getTitle());
        shareEntity.setContent(shareInfo.getDescn());
        shareEntity.setTagUrl(shareInfo.getShareUrl());
        shareEntity.setImgUrl(shareInfo.getImageUrl());
        Intent intent = new Intent(hostActivity, SharePlaformActivity.class);
        intent.putExtra("ShareEntity", shareEntity);
        startActivity(intent);
    }

    public void showLoading(String msg) {
        // One dialog is created lazily and reused for every later message. Failures are only
        // printed, so a dialog problem never blocks navigation.
        try {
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
            // Does nothing if showLoading never created the dialog.
            if (loadingDialog != null) {
                loadingDialog.dismissDialog();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reload() {
        // When no network is available the page is left alone and the no_wifi view is shown. The
        // refresh button calls this method again to retry.
        if (NetToolUtil.isNetworkAvailable(this)) {
            webView.loadUrl(currentUrl);
            findViewById(R.id.no_wifi).setVisibility(View.GONE);
        } else {
            findViewById(R.id.no_wifi).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void finish() {

        // finish() first walks back through the WebView history and closes the activity only when
        // no history is left. Each step back hides the share icon, because the earlier page has
        // not yet sent its share data.
        if (webView.canGoBack()) {
            webView.goBack();
            shareInfo = null;
            setShareEnabled(false);
        } else {
            super.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back leaves fullscreen first, otherwise it calls finish(), which may only go back one
        // page. Every key returns false and super is never called, so no other key is handled
        // here.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (isFullscreen) {
                chromeClient.onHideCustomView();
                return false;
            }
            finish();
            return false;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 answers the single-Uri callback and code 1 answers the array callback
        // from onShowFileChooser. A cancelled result or missing data gives null, and other codes
        // go to super.
        if (requestCode == 2) {
            if (requestCode == 2) {
                if (this.filePathCallback != null) {
                    Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
                    this.filePathCallback.onReceiveValue(result);
                    this.filePathCallback = null;
                }
            }
            return;
        } else if (requestCode == 1 && this.filePathCallbacks != null) {
            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    // If there is not data, then we may have taken a photo
                    if (imagePath != null) {
                        results = new Uri[]{Uri.parse(imagePath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            // onReceiveValue is called even with null on cancel; WebView needs an answer to each
            // chooser request before the page's file input works again.
            this.filePathCallbacks.onReceiveValue(results);
            this.filePathCallbacks = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 将设备信息传到html
     */
    public void reportDeviceInfo() {

        // The device report is built on Engine's executor, then sent to the page as
        // callFromJava(...). The IP lookup result decides whether the location field has text.
        if (webView != null) {
            Engine.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A blank device UUID is replaced by the current millis, so the id sent is
                        // never empty, though it is then not stable across calls.
                        String deviceId = (new DeviceInfoHelper(hostActivity)).getDeviceUuid().toString();
                        if (StringUtil.isBlank(deviceId)) {
                            deviceId = String.valueOf(System.currentTimeMillis());
                        }
                        // Called before getVersionFromSo, which is read on the next lines; keep
                        // that order.
                        McInstallInfoUtil.getMCVersionBySo(WebNormalActivity.this);
                        final String version = McInstallInfoUtil.getVersionName(WebNormalActivity.this, getPackageName());
                        final String versionInt = McInstallInfoUtil.getVersionFromSo();
                        // MODEL is a static field read through an instance. Build.VERSION.SDK is
                        // the API level as a string and RELEASE is the version string shown to
                        // users.
                        final Build info = new Build(); // 型号
                        final String model = info.MODEL;
                        final String release = Build.VERSION.SDK; // 系统 版本
                        final String system_version = Build.VERSION.RELEASE;

                        final String androidId = deviceId;
                        ApiClient.getInstance().getIpInfo(androidId, new ApiCallback2<ApiResponse<IpInfo>>() {

                            @Override
                            public boolean isCanceled() {
                                // Gives ApiClient the activity's finishing state.
                                return isFinishing();
                            }

                            @Override
                            public void onSuccess(ApiResponse<IpInfo> response) {
                                if (isFinishing())
                                    return;
                                IpInfo ipInfo = null;
                                // ipInfo stays null for a null or failed response. Each null part
                                // below becomes "", so the location argument can be empty.
                                if (response != null && response.isSuccess() && response.getResult() != null) {
                                    try {
                                        ipInfo = response.getResult();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                final IpInfo ipInfo_final = ipInfo;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final IpInfo ipInfo_get = ipInfo_final;

                                        long timestamp = System.currentTimeMillis();
                                        // This sends ten JS arguments: user id, province+city+ISP
                                        // joined into one string, version name, version from the
                                        // .so, model, SDK level, release, token, timestamp and a
                                        // signature. The signature is MD5.getMD5ofStr of
                                        // "id-token-timestamp" plus a fixed suffix; for id 42,
                                        // token "abc" and timestamp 1000, the input starts
                                        // "42-abc-1000".
                                        webView.loadUrl(String.format(
                                                "javascript:callFromJava(\"%d\",\"%s%s%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%d\",\"%s\")",
                                                MyApplication.getInstance().getLoginUserId(),
                                                ipInfo_get == null || ipInfo_get.province == null ? "" : ipInfo_get.province,
                                                ipInfo_get == null || ipInfo_get.city == null ? "" : ipInfo_get.city,
                                                ipInfo_get == null || ipInfo_get.isp == null ? "" : ipInfo_get.isp, version, versionInt, model, release, system_version, MyApplication
                                                        .getInstance().getUserToken(), timestamp, new MD5().getMD5ofStr(String.format("%d-%s-%dSIGN_SALT_PLACEHOLDER", MyApplication.getInstance().getLoginUserId(), MyApplication.getInstance().getUserToken(), timestamp))));
                                    }
                                });
                            }

                            @Override
                            public void onError(int code, String message) {
                                // Same call as in onSuccess, with the three location parts empty
                                // and a fresh timestamp and signature.
                                long timestamp = System.currentTimeMillis();
                                webView.loadUrl(String
                                        .format("javascript:callFromJava(\"%d\",\"%s%s%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%d\",\"%s\")",
                                                MyApplication.getInstance().getLoginUserId(), "", "", "", version, versionInt, model, release, system_version, MyApplication.getInstance().getUserToken(), timestamp,
                                                new MD5().getMD5ofStr(String.format("%d-%s-%dSIGN_SALT_PLACEHOLDER", MyApplication.getInstance().getLoginUserId(), MyApplication.getInstance().getUserToken(), timestamp))));

                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Chrome client for the page. It handles file choosing and fullscreen video through shared
     * outer fields, and also creates WebViews for new windows. It also listens for MediaPlayer
     * completion, which leaves fullscreen.
     */
    public class WebNormalChromeClient extends WebChromeClient implements OnCompletionListener, OnErrorListener {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Log.i("webtester", "onShowFileChooser");
            // A pending callback is answered with null first, so the earlier request is closed
            // before this one replaces it.
            if (filePathCallbacks != null) {
                filePathCallbacks.onReceiveValue(null);
            }
            filePathCallbacks = filePathCallback;

            // Set up the intent to get an existing image
            Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
            photoPickerIntent.setType("image/*");

            // Set up the intent to take a new photo
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // If there is a camera activity, create the capture file and save it in imagePath
                File captureFile = null;
                try {
                    captureFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", imagePath);
                } catch (Exception e) {
                    Log.e("WebViewSetting", "Unable to create Image File", e);
                }

                // If the file was successfully created, add it to the intent
                if (captureFile != null) {
                    // The "file:" prefix lets onActivityResult turn the path back into a Uri when
                    // the camera returns no Intent data.
                    imagePath = "file:" + captureFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
                } else {
                    takePictureIntent = null;
                }
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, photoPickerIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

            Intent[] extraIntents = null;
            if (takePictureIntent != null) {
                extraIntents = new Intent[]{takePictureIntent};
            } else {
                extraIntents = new Intent[0];
            }

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

            // Request code 1 sends the result to the array branch of onActivityResult. Returning
            // true tells WebView that filePathCallbacks will be answered.
            startActivityForResult(chooserIntent, 1);
            return true;
        }

        private File createImageFile() {
            // A fixed name under <external storage>/mctools, so each capture replaces the last.
            // The file is returned even if createNewFile failed, and the caller checks only for
            // null.
            String path = String.format("%s/mctools", Environment.getExternalStorageDirectory());
            File imageFile = new File(path, "onlineHelp.jpg");
            if (!imageFile.getParentFile().exists()) {
                imageFile.mkdirs();
            }
            if (imageFile.exists()) {
                imageFile.delete();
            }
            try {
                imageFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return imageFile;
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning false leaves MediaPlayer errors unhandled here.
            return false;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The new window gets its own WebView with JavaScript and this chrome client. It is
            // passed back through the WebViewTransport in resultMsg and is not added to the layout
            // here.
            WebView newWebView = new WebView(WebNormalActivity.this);
            newWebView.getSettings().setJavaScriptEnabled(true);
            newWebView.setWebChromeClient(this);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            try {
                // A second show request while one is active is refused at once through its
                // callback. The order that follows swaps the WebView out of videoContainer for the
                // video view and records both for onHideCustomView.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                enterFullScreen();
                isFullscreen = true;
                videoContainer.removeView(webView);
                videoContainer.addView(view);
                customView = view;
                customViewCallback = callback;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } catch (Exception e) {

            }
        }

        @Override
        public void onHideCustomView() {
            try {
                // Undoes onShowCustomView: it restores the WebView, then tells WebView the custom
                // view is gone. Orientation is set to portrait whatever it was before.
                if (customView == null)
                    return;
                exitFullScreen();
                isFullscreen = false;
                videoContainer.removeView(customView);
                customView = null;
                videoContainer.addView(webView);
                customViewCallback.onCustomViewHidden();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Exception e) {

            }
        }

        /** A page's video fills the screen: no status bar, no action bar. */
        private void enterFullScreen() {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            hideActionBar();
        }

        private void exitFullScreen() {
            // Clears the fullscreen flag and shows the action bar again.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            showActionBar();
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // When the video ends, the custom view is hidden the same way the back key would hide
            // it.
            LogUtil2.log(TAG, "Video completo");
            chromeClient.onHideCustomView();
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Returns an empty full-size FrameLayout while video loads, so nothing is drawn over
            // the page.
            FrameLayout frameLayout = new FrameLayout(hostActivity);
            frameLayout.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            return frameLayout;
        }
    }

    /**
     * Methods called by page scripts as mctools.*. They run on a WebView thread, not the UI
     * thread, so screen work is posted with runOnUiThread.
     */
    private class JsToJava {
        @JavascriptInterface
        public void showSource(String pontuacao) {
        }

        @JavascriptInterface
        public void actionShareEntity(String jsonStr) {
            // Null or empty JSON changes nothing. JSON that parses to null turns the icon off, and
            // malformed JSON throws and is only printed.
            try {
                if (jsonStr != null && jsonStr.length() > 0) {
                    Gson gson = new Gson();
                    Type jsonType = new TypeToken<ShareInfoRespone>() {
                    }.getType();
                    ShareInfoRespone respone = gson.fromJson(jsonStr, jsonType);
                    if (respone != null) {
                        shareInfo = respone.getShareInfo();
                        setShareEnabled(true);
                    } else {
                        setShareEnabled(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public String getAppVersionInfo() {
            // Returns a JSON string built by hand. For example, with cookies {a=1}:
            // {"versionName":"1.0","versionCode":"5","appCookies":{"a":"1"}}. With no cookies
            // appCookies becomes "" instead of an object. On any exception it returns null.
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pi.versionName;
                int versionCode = pi.versionCode;
                StringBuffer sb = new StringBuffer();
                MyApplication myApplication = (MyApplication) hostActivity.getApplicationContext();
                Map<String, String> maps = myApplication.getAppCookies();
                if (maps == null || maps.size() <= 0) {
                    sb.append("\"\"");
                } else {
                    sb.append("{");
                    for (Map.Entry<String, String> entry : maps.entrySet()) {
                        sb.append("\"" + entry.getKey() + "\":" + "\"" + entry.getValue() + "\"" + ",");
                    }
                    // Removes the trailing comma left by the last map entry. The map is known to
                    // be non-empty here.
                    sb.deleteCharAt(sb.length() - 1);
                    sb.append("}");
                }
                LogRecorder.getInstance().record("web view", " getAppVersionInfo versionName = " + version);
                LogRecorder.getInstance().flush();
                return "{\"versionName\":" + "\"" + version + "\"" + ",\"versionCode\":" + "\"" + versionCode + "\"" + ",\"appCookies\":" + sb.toString() + "}";
            } catch (Exception e) {
                LogRecorder.getInstance().record("web view", "exception = " + e.getMessage());
                LogRecorder.getInstance().flush();
                e.printStackTrace();
            }
            return null;
        }

        @JavascriptInterface
        public void clickContent(String jsonStr) {
            // The JSON's "type" chooses the action: image viewer, video player, download service,
            // comments, opening a link, sharing to another app, or an "invalid link" message for
            // anything else. Null JSON throws when getObjectId is called and is only printed.
            try {
                Gson gson = new Gson();
                Type jsonType = new TypeToken<JsToJavaResponse>() {
                }.getType();
                final JsToJavaResponse jsToJavaResponse = gson.fromJson(jsonStr, jsonType);
                final String objectId = jsToJavaResponse.getObjectId();
                final String type = jsToJavaResponse.getType();
                final String src = jsToJavaResponse.getSrc();
                final String text = jsToJavaResponse.getText();
                final String image = jsToJavaResponse.getImage();
                final long fileSize = jsToJavaResponse.getFileSize();
                hostActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if ("image".equals(type)) {
                            Intent intent = new Intent(hostActivity, WebBigImageActivity.class);
                            intent.putExtra("position", jsToJavaResponse.getPosition());
                            intent.putExtra("count", jsToJavaResponse.getCount());
                            Bundle b = new Bundle();
                            b.putSerializable("images", (Serializable) jsToJavaResponse.getImages());
                            intent.putExtras(b);
                            startActivity(intent);
                        } else if ("video".equals(type)) {
                            VideoPlayingActivity.launch(hostActivity, jsToJavaResponse.getVars() != null ? jsToJavaResponse.getVars().getVid() : "", src, text, 0,
                                    jsToJavaResponse.getItems());
                        } else if ("download".equals(type)) {
                            Intent downloadService = new Intent(hostActivity, VideoDownloadService.class);
                            downloadService.putExtra("uri", src);
                            downloadService.putExtra("title", text);
                            // The page sends only an image path, which is appended to a fixed base
                            // address for the download service.
                            downloadService.putExtra("image", "http://img.cdn.example" + image);
                            downloadService.putExtra("size", fileSize);
                            if (jsToJavaResponse.getVars() != null) {
                                downloadService.putExtra("vid", jsToJavaResponse.getVars().getVid());
                            }
                            startService(downloadService);
                        } else if ("comment".equals(type)) {
                            openComment(false, objectId);
                        }

                        else if ("outerLink".equals(type) || "innerLink".equals(type)) {
                            UiUtil.openUrl((Context) hostActivity, src);
                        } else if ("qq2pc".equals(type)) {
                            // Checks that the named package is installed and shows a message if it
                            // is not. Otherwise it shares src, then a newline and tab, then text.
                            if(!McInstallInfoUtil.isAppInstalled(hostActivity, "com.tencent.mobileqq")){
                                ToastUtil.showMessage(hostActivity, getResources().getString(R.string.uninstall_qq));
                            }else {
                                String content = src+"\n\t"+text;
                                GameUtils.shareToQq(hostActivity, "", "", content, null);
                            }
                        } else {
                            ToastUtil.showMessage(hostActivity, getResources().getString(R.string.invalid_link));
                        }
                    }
                });

            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void login() {
            // Opens the app's login screen with source tag "H5". When the activity resumes, the
            // logged-in page receives onResume(...).
            UiUtil.startLoginActivity(WebNormalActivity.this, "", "H5");
        }

        @JavascriptInterface
        public String getUserInfo() {
            // Returns the same encoded user id as the onResume JS call, or null when no one is
            // logged in or the encoding fails.
            if (!MyApplication.getInstance().isLoggedIn()) {
                return null;
            }
            try {
                return URLEncoder.encode(
                        XorCipher.encrypt(String.valueOf(MyApplication.getInstance().getLoginUserId()), CachedValueHolder.getCachedValue()), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }

        @JavascriptInterface
        public void gotoProp() {
            // Opens the VIP center with the arguments 9 and true.
            UiUtil.openVipCenterWithScroll(WebNormalActivity.this, 9, true);
        }
    }

    public void openComment(boolean focus, String objectId) {
        // Opens CommentActivity for the given object with resourceType 1. focus is passed through
        // as given, and clickContent always sends false.
        Intent intent = new Intent(hostActivity, CommentActivity.class);
        intent.putExtra("resourceType", 1);
        intent.putExtra("objectId", objectId);
        intent.putExtra("focus", focus);
        hostActivity.startActivity(intent);
    }


    @Override
    public void onConfigurationChanged(Configuration config) {
        // Only logs the new orientation. No layout or WebView work is done on rotation here.
        super.onConfigurationChanged(config);
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LogUtil2.log(TAG, " onConfigurationChanged ->" + "ORIENTATION_LANDSCAPE");
        } else {
            LogUtil2.log(TAG, " onConfigurationChanged ->" + "ORIENTATION_PORTRAIT");
        }
    }
}
