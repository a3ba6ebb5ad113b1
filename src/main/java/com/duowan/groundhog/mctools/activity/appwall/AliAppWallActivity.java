/*
 * Shows a remote web page in a full-screen WebView with JavaScript, DOM storage and an app cache
 * kept in app-private directories. When the device is offline it reads from the cache instead. A
 * loading indicator is shown before the load starts and hidden when the page finishes or when a
 * load or SSL error is reported. Links with the custom market scheme are handed to the system as a
 * view intent, while http and https links load inside the same WebView. A one-time notice toast
 * appears on the first visit and is tracked by a boolean preference.
 */
package com.duowan.groundhog.mctools.activity.appwall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

public class AliAppWallActivity extends BaseActionBarActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getResources().getString(R.string.app_wall_title_ali));
        webView = new WebView(this);
        setContentView(webView);

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        // getDir creates the private "database" directory if it is missing and returns it, so the
        // path always points at a real folder.
        String dir = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(dir);
        webView.getSettings().setDomStorageEnabled(true);
        // The cache limit is 1024 * 1024 * 8 = 8,388,608 bytes, or 8 MiB.
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        int sdkVersion = Build.VERSION.SDK_INT;
        // 设置LOAD_CACHE_ELSE_NETWORK只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据
        if (!NetToolUtil.isNetworkAvailable(this)) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.getSettings().setSupportZoom(false);

        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setUseWideViewPort(false);
        // A final reference to the activity so the anonymous clients below can reach hideLoading
        // and startActivity.
        final AliAppWallActivity activity = this;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.startsWith("http://")||url.startsWith("https://")){
                    view.loadUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // The client set here handles the loading indicator and URL routing for every page this
        // WebView loads.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each end state hides the indicator: a finished load, a load error or an SSL
                // error. Otherwise the spinner shown before loadUrl would never be dismissed.
                activity.hideLoading();
            }


            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                activity.hideLoading();
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                activity.hideLoading();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Market-scheme URLs are parsed and sent as ACTION_VIEW. Any exception, such as no
                // activity handling the scheme, is logged. The method returns true in both cases
                // so the WebView never tries to load the URL itself.
                if (url.startsWith("alimarket://")) {
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // Returning true after loadUrl marks the navigation as handled here. Any other
                // scheme falls through to the default behaviour.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        setContentView(webView);
        // The indicator is shown before loadUrl so the onPageFinished or error callbacks have
        // something to hide.
        showLoading();
        webView.loadUrl("http://apps.yunos.com/app/double11.html?key=/rgn/ems/storecenter/store/wodeshijiehezi&appKey=YOUR_APP_KEY&sign=YOUR_SIGN");
        final SharedPreferences preferences = LauncherUtil.getPrefs(MODE_PRIVATE);
        // The preference source may be null, and then no tip is shown. The flag defaults to false,
        // so the toast appears until the flag is stored. commit writes it synchronously.
        if (preferences != null && !preferences.getBoolean("yunos_appwall_first_tip", false)) {
            ToastUtil.showToast(AliAppWallActivity.this, "应用推荐来自YunOS应用商店", Toast.LENGTH_LONG);
            preferences.edit().putBoolean("yunos_appwall_first_tip", true).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // destroy releases the WebView's resources. The field is then cleared so the destroyed
        // view is not kept.
        webView.destroy();
        webView = null;
    }

}
