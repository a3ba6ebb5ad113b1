/*
 * Shows a web page in a WebView and bridges it to native code: page script can start video
 * playback, open a live channel in an external app or its web fallback, and lock the surrounding
 * pager and pull-to-refresh. Setup is split in two. onActivityCreated only finds views and
 * configures settings. The listeners, the script bridge and the first load happen in initWebView,
 * which is reached through loadOnce once the fragment is visible to the user. Signals also go from
 * native code to the page, by loading javascript: URLs that call onNewVersion after each finished
 * page and onReturnCallback after the player returns.
 */
package com.duowan.groundhog.mctools.activity.headlines;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.cyberplayer.core.BVideoView;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.baiduvideo.VideoReadyHandler;
import com.duowan.groundhog.mctools.activity.baiduvideo.VideoViewPlayingActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.CustomWebView;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

public class HeadlinesWebFragment extends BaseLoadingFragment {
    private CustomWebView webView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Page loaded by loadContent and by pull-to-refresh, and kept across recreation through the
     * saved state bundle.
     */
    private String url;
    /**
     * Selects the layout, and only a non-child page gets the swipe container and its
     * pull-to-refresh handling.
     */
    private boolean isChildPage;
    /**
     * Pager this page sits in, if one was passed in; scripts can freeze its paging through
     * setStopScroll.
     */
    private CustomViewPager viewPager;
    private Activity activity;
    /**
     * Package whose install state decides between opening a channel natively and falling back to
     * the web activity.
     */
    private final String huyaPackageName = "com.duowan.kiwi";
    private final String huyaChannelPageClass = "com.duowan.kiwi.channelpage.ChannelPage";
    private final String huyaAppPackage = "com.duowan.kiwi";
    private VideoReadyHandler videoReadyHandler;
    /**
     * Makes loadOnce schedule initWebView and the first load at most once per view creation;
     * onActivityCreated clears it.
     */
    private boolean pageLoaded = false;
    /**
     * Request code for the video player; onActivityResult signals the page for any returning
     * result, whatever its code.
     */
    private int playerRequestCode = 110;
    /**
     * When set, shouldOverrideUrlLoading lets the view follow a link only if it equals this URL
     * exactly.
     */
    private String homeUrl;

    /**
     * Only url and isChildPage are written to the saved state; homeUrl and viewPager live in
     * fields alone.
     */
    public HeadlinesWebFragment(String url, String homeUrl, boolean isChildPage, CustomViewPager viewPager) {
        super();
        this.url = url;
        this.homeUrl = homeUrl;
        this.isChildPage = isChildPage;
        this.viewPager = viewPager;
    }

    public HeadlinesWebFragment() {
        super();
    }

    /**
     * Receives download progress and results from VideoReadyHandler. A what of 0 to 100 is
     * progress, so 45 redraws the dialog at 45. A what of 200 means the player libraries finished
     * downloading. Any other value is turned into a message by DownloadResultType, and the dialog
     * is then reopened with -2.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            int what = msg.what;
            if (what >= 0 && what <= 100) {
                videoReadyHandler.showDownloadDialog(activity, what);
            } else if (what == 200) {
                ToastUtil.showToast(activity.getApplicationContext(), R.string.videoso_download_success);
                videoReadyHandler.dismissDialog();
            } else {
                ToastUtil.showToast(activity.getApplicationContext(), VideoReadyHandler.DownloadResultType.getName(what));
                videoReadyHandler.dismissDialog();
                videoReadyHandler.showDownloadDialog(activity, -2);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(!isChildPage ? R.layout.huya_web_fragment :
                R.layout.huya_detail_web_fragment, null);
    }

    /**
     * When the package is installed, builds an explicit intent to the channel page class. The ids
     * are passed as Long and the viewer count as Integer, so those string fields must hold
     * numbers.
     */
    private void openChannel(ChannelItem obj) {
        try {
            if (McInstallInfoUtil.isAppInstalled(activity, huyaPackageName)) {
                Intent intent = new Intent();
                ComponentName componentName = new ComponentName(huyaAppPackage, huyaChannelPageClass);
                intent.setComponent(componentName);
                intent.putExtra("sid", Long.valueOf(obj.sid));
                intent.putExtra("sub_sid", Long.valueOf(obj.subSid));
                intent.putExtra("snapshot", obj.snapshot);
                intent.putExtra("game_id", obj.gameId);
                intent.putExtra("online_count", Integer.valueOf(obj.onlineCount));
                activity.startActivity(intent);
            } else {
                //打开虎牙网页
                Intent intent = new Intent(activity, HeadlinesHuYaWebActivity.class);
                intent.putExtra("murl", obj.getMurl());
                intent.putExtra("isChildPage", true);
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            // A non-numeric field (Long.valueOf on "abc" throws NumberFormatException) or a failed
            // start ends up here. It falls back to the web page only when murl is present;
            // otherwise nothing opens.
            if (obj.getMurl() != null) {
                Intent intent = new Intent(activity, HeadlinesHuYaWebActivity.class);
                intent.putExtra("murl", obj.getMurl());
                intent.putExtra("isChildPage", true);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Registered under the name "mctools". Page script calls these methods on a WebView background
     * thread, so any work that touches views is posted with runOnUiThread.
     */
    private class JsToJava {
        @JavascriptInterface
        public void playhuya(String obj) {
            try {
                // Gson fills ChannelItem by field name from the script's JSON; malformed JSON
                // throws and is only logged.
                final ChannelItem item = new Gson().fromJson(obj, new TypeToken<ChannelItem>() {
                }.getType());
                final String type = item.getType2();
                final String url = item.getUrl();
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The type field picks the action, and any value other than the two
                        // handled strings does nothing.
                        if ("video".equals(type)) {
                            if (videoReadyHandler.librariesExist()) {
                                // The static flag means the native library directory is set once
                                // per process, not on every playback.
                                if (!VideoReadyHandler.nativeLibsReady) {
                                    VideoReadyHandler.nativeLibsReady = true;
                                    BVideoView.setNativeLibsDirectory(VideoReadyHandler.cacheDir);
                                }
                                Intent intent = new Intent(activity, VideoViewPlayingActivity.class);
                                intent.putExtra("isHuYa", true);
                                intent.setData(Uri.parse(url));
                                // Started from the fragment, so the result comes back to this
                                // fragment's onActivityResult, which then signals the page.
                                startActivityForResult(intent, playerRequestCode);
                            } else {
                                // Without the player libraries the download dialog opens instead,
                                // and its progress flows back through messageHandler.
                                videoReadyHandler.showDownloadDialog(activity, -1);
                            }
                        } else if ("huya".equals(type)) {
                            //打开指定的虎牙页面
                            openChannel(item);
                        }

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void clickDownloadHuya(int type) {
            try {
                StatisticsUtil.onEvent(activity, "click_download_huya", (String) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void setStopScroll(int isStop) {
            // Only 1 locks. Any other value, such as 0 or 2, unlocks both the pager and
            // pull-to-refresh.
            boolean stop = false;
            if (isStop == 1) stop = true;
            final boolean stopMove = stop;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // viewPager is null when none was passed in, and refreshLayout is null on
                        // child pages, so each one is checked.
                        if (viewPager != null) viewPager.setStopMove(stopMove);
                        if (refreshLayout != null) {
                            if (stopMove) refreshLayout.setEnabled(false);
                            else refreshLayout.setEnabled(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cleared so that a loadOnce attempt made before the views existed, which initWebView
        // would have skipped, does not stop onResume from loading.
        pageLoaded = false;
        showLoading();
        activity = getActivity();
        // Only the non-child layout has the swipe container; on child pages refreshLayout stays
        // null, and every refresh branch below is skipped.
        if (!isChildPage) refreshLayout = (SwipeRefreshLayout ) getView().findViewById(R.id.swipe_container);
        webView = (CustomWebView) getView().findViewById(R.id.web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        int sdk = android.os.Build.VERSION.SDK_INT;
        // Offline, cached copies are used even when stale; online the default cache rules apply.
        if (!NetToolUtil.isNetworkAvailable(getActivity())) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

    }

    /**
     * Returns early when the views or the activity are missing or the fragment is detached, so a
     * late delayed call does nothing.
     */
    private void initWebView() {
        if (webView == null || activity == null) return;
        if (!isAdded()) return;
        // Created before the bridge and the first load, because playhuya and messageHandler both
        // use it.
        videoReadyHandler = new VideoReadyHandler(activity, messageHandler);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    if (refreshLayout != null) {
                        // Progress 100 hides the textView1 view and the spinner. Any lower value
                        // shows both, starting the spinner only if it is not already running.
                        if (newProgress == 100) {
                            getView().findViewById(R.id.textView1).setVisibility(View.GONE);
                            refreshLayout.setRefreshing(false);
                        } else {
                            getView().findViewById(R.id.textView1).setVisibility(View.VISIBLE);
                            if (!refreshLayout.isRefreshing()) refreshLayout.setRefreshing(true);
                        }
                    }
                    super.onProgressChanged(view, newProgress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page, including back navigation and refreshes, so
                // onNewVersion is sent to each of them.
                hideLoading();
                notifyNewVersion();
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                // Both paths return true, so the system never opens a link outside this view. With
                // homeUrl set, links to any other URL are dropped; with homeUrl null, every link
                // loads here.
                if (homeUrl != null && !urlNewString.equals(homeUrl)) return true;
                else view.loadUrl(urlNewString);
                return true;
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // If the channel app is missing, a download link goes to an outside handler
                // through ACTION_VIEW. If the app is installed, the app is launched instead and
                // the link itself is not used.
                Intent intent;
                if (!McInstallInfoUtil.isAppInstalled(activity, huyaAppPackage)) {
                    Uri uri = Uri.parse(url);
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                } else {
                    String pkage = huyaAppPackage;
                    PackageManager packageManager = activity.getPackageManager();
                    intent = packageManager.getLaunchIntentForPackage(pkage);
                }
                startActivity(intent);
            }
        });
        //WebView的返回键事件
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Back first steps through the page history, and the key is passed on to the
                    // host only when there is nothing to go back to.
                    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });
        if (!isChildPage) {
            //webView滚动监听器
            if (refreshLayout != null) {
                webView.setOnCustomScroolChangeListener(new CustomWebView.OnScrollChangedListener() {
                    @Override
                    public void onScrolled(int l, int t, int oldl, int oldt) {
                        // Pull-to-refresh is enabled only while the page is scrolled to the very
                        // top, so a downward swipe in mid-page scrolls the page instead.
                        if (webView.getScrollY() == 0) {
                            refreshLayout.setEnabled(true);
                        } else {
                            refreshLayout.setEnabled(false);
                        }
                    }
                });
                //网页刷新监听器
                refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Reloads the starting url, not the page currently shown.
                        webView.loadUrl(url);
                    }
                });
            }
        }
        getView().findViewById(R.id.reflash).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry button on the offline view; it loads the page only if the network has come
                // back.
                loadContent();
            }
        });
        loadContent();
        webView.addJavascriptInterface(new JsToJava(), "mctools");
    }

    /**
     * Called from both setUserVisibleHint and onResume, and the flag lets only the first of them
     * schedule initWebView.
     */
    private void loadOnce() {
        if (!pageLoaded) {
            pageLoaded = true;
            // Runs initWebView 100 ms later on the main thread, rather than inside the visibility
            // callback itself.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            initWebView();
                        }
                    });
                }
            }, 100);
        }
    }

    /**
     * With no network the page is not loaded at all; the connet_view placeholder is shown instead,
     * with its reflash button to retry.
     */
    public void loadContent() {
        View v;
        if (NetToolUtil.isNetworkAvailable(activity)) {
            webView.loadUrl(url);
            v = getView().findViewById(R.id.connet_view);
            v.setVisibility(View.GONE);
        } else {
            v = getView().findViewById(R.id.connet_view);
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called after the player returns; the page is signalled only when the channel app is not
     * installed.
     */
    public void notifyReturnCallback() {
        if (!McInstallInfoUtil.isAppInstalled(activity, huyaPackageName)) {
            webView.loadUrl("javascript:onReturnCallback()");
        }
    }

    public void notifyNewVersion() {
        webView.loadUrl("javascript:onNewVersion()");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        notifyReturnCallback();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A blank url means the framework used the no-argument constructor, so the values come
        // from the bundle. A fresh instance keeps its constructor arguments.
        if (StringUtil.isBlank(url) && savedInstanceState != null) {
            url = savedInstanceState.getString("url");
            isChildPage = savedInstanceState.getBoolean("isChildPage");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when url is blank, so a recreated fragment with no url stays empty.
        if (!StringUtil.isBlank(url)) {
            outState.putString("url", url);
            outState.putBoolean("isChildPage", isChildPage);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            loadOnce();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        // Covers a fragment that is already visible when it resumes, since no new visibility hint
        // will come.
        if (getUserVisibleHint()) {
            loadOnce();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.clearHistory();
    }

    /**
     * Shape of the JSON the page passes to playhuya. The numeric ids arrive as strings and are
     * converted in openChannel.
     */
    class ChannelItem {
        private String sid;
        private String subSid;
        private String snapshot;
        private String onlineCount;
        private String gameId;
        private String type;
        private String url;
        private String murl;

        /**
         * Exposes the type field, which selects between playing a video and opening a channel.
         */
        public String getType2() {
            return this.type;
        }

        public String getUrl() {
            return this.url;
        }
        public String getMurl(){
        	return this.murl;
        }
    }
}
