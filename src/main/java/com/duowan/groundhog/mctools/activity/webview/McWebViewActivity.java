/*
 * Hosts one web page, passed in through the intent's "url" extra, in a full-screen WebView with
 * its own close, back, forward, refresh and open-elsewhere buttons. onCreate reads the address,
 * binds the buttons, then configures the WebView and loads the page, so the url field must be set
 * before setupWebView runs. Links on the starting host stay in the view. Other web links and all
 * downloads go to outside apps through ACTION_VIEW intents. Page scripts reach the app through a
 * JsToJava object registered as "mctools", and pause and resume are forwarded to the WebView and
 * to a page-side onResume function.
 */
package com.duowan.groundhog.mctools.activity.webview;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.web.ApkDownloader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.XorCipher;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

/**
 * webview 
 *
 */
public class McWebViewActivity extends BaseActionBarActivity implements View.OnClickListener {

	/**
	 * Starting page address. It stays empty if the activity has no intent and becomes null when
	 * the intent lacks the extra, which is why later code tests it for null.
	 */
	private String url="";
	private WebView webView=null;
	private Button closeButton=null;
	private Button moreButton=null;
	private Button refreshButton=null;
	private Button advanceButton=null;
	private Button backButton=null;
	private Button otherWebViewButton=null;
	/**
	 * Grants more application-cache room whenever a page outgrows its quota.
	 */
	private WebChromeClient chromeClient=new WebChromeClient(){
		@Override
		public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Doubles what the page asked for, so a page needing 3 MB is allowed 6 MB.
            long newQuota = requiredStorage * 2;
            quotaUpdater.updateQuota(newQuota);
        }
	};
	private void readUrlFromIntent(){
		Intent intent=this.getIntent();
		if(intent==null){
			return;
		}
		// getStringExtra returns null when the extra is absent.
		url=intent.getStringExtra("url");
	}
	@SuppressLint("JavascriptInterface")
	private void setupWebView(){
		// Any exception during setup is logged and skips every step after the one that threw.
		try {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			webView.getSettings().setJavaScriptEnabled(true);
			// Web database and app cache files go to directories private to the app.
			String dir=this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath(); 
	        webView.getSettings().setDatabasePath(dir);
	        webView.getSettings().setDomStorageEnabled(true);
	        // 1024*1024*8 bytes is an 8 MB app-cache limit.
	        webView.getSettings().setAppCacheMaxSize(1024*1024*8);
	        String appCacheDir=this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath(); 
	        webView.getSettings().setAppCachePath(appCacheDir);
	        webView.getSettings().setAllowFileAccess(true);
	        webView.getSettings().setAppCacheEnabled(true);
	        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
	        // Network state is checked only once, here. When offline, cached copies are preferred,
	        // and the mode is not switched back if the network returns later.
	        if(android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.FROYO){
	            if(!NetToolUtil.isNetworkAvailable(this)){
	            	webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	            }
	        }
	        
			webView.getSettings().setSupportZoom(false);
			webView.getSettings().setLoadWithOverviewMode(true);//加载网页按屏幕缩放
			webView.getSettings().setUseWideViewPort(false);
			webView.loadUrl(url);
			webView.setWebViewClient(
				new WebViewClient() {
					@Override
	                public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                    // Only http and https links are routed by this code; other schemes fall
	                    // through to the default handling.
	                    if (url.startsWith("http://") || url.startsWith("https://")) {
	                        // Hosts are compared ignoring case, so a link whose host differs from
	                        // the start page's host only in letter case still loads in place.
	                        // Links to any other host open in an outside app, as does every web
	                        // link when the start address is null or has no host; a missing app is
	                        // only logged.
	                        String startHost = McWebViewActivity.this.url == null ? null : Uri.parse(McWebViewActivity.this.url).getHost();
	                        if (startHost != null && startHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
	                            view.loadUrl(url);
	                        } else {
	                            try {
	                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	                            } catch (ActivityNotFoundException e) {
	                                e.printStackTrace();
	                            }
	                        }
	                        // Returning true tells the WebView the link was handled here, so it
	                        // does not also navigate.
	                        return true;
	                    } else {
	                        return super.shouldOverrideUrlLoading(view, url);
	                    }
	                }
				}
			);
			//有些网页html5缓存需要增加
			webView.setWebChromeClient(chromeClient);
			//会在需要从webview中下载资源时调用到。[下载需要用第三方的浏览器打开对应的地址]
	        webView.setDownloadListener(new DownloadListener() {
	            @Override
	            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
	                // Downloads are not handled in the app; the file address is passed to
	                // whichever app handles ACTION_VIEW.
	                Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(url)); 
	                try{
	                	startActivity(intent);
	                	// The statistics event is sent only after the outside app started, and
	                	// only when the starting address contains the checked path and the file
	                	// name ends with the checked suffix.
	                	if(McWebViewActivity.this.url != null && McWebViewActivity.this.url.contains("mc.163.com/m") && url.endsWith("_netease.apk")){
	                		StatisticsUtil.reportEvent(McWebViewActivity.this, "mc_netease_download", null);
	                	}
	                }catch(ActivityNotFoundException e){
	                	e.printStackTrace();
	                }
	            }
	        });
			// Exposes the JsToJava methods to page scripts as the global object mctools.
			webView.addJavascriptInterface(new JsToJava(), "mctools");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run before setupWebView, because webView is assigned here.
	 */
	private void findViews() {
		webView=(WebView)findViewById(R.id.web_view);
		closeButton=(Button)findViewById(R.id.close_btn);
		moreButton=(Button)findViewById(R.id.more_btn);
		refreshButton=(Button)findViewById(R.id.wrefresh_btn);
		advanceButton=(Button)findViewById(R.id.wadvance_btn);
		backButton=(Button)findViewById(R.id.wback_btn);
		otherWebViewButton=(Button)findViewById(R.id.other_webview_btn);
		closeButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		advanceButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		otherWebViewButton.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_btn:
			finish();

			break;
		case R.id.more_btn:{
			// The more button only toggles whether the open-elsewhere button is shown.
			otherWebViewButton.setVisibility(otherWebViewButton.getVisibility()==View.GONE?View.VISIBLE:View.GONE);
			break;
		}
		case R.id.wrefresh_btn:{
			webView.reload();
			break;
		}
		case R.id.wadvance_btn:{
			webView.goForward();
			break;
		}
		case R.id.wback_btn:{
			webView.goBack();
			break;
		}
		case R.id.other_webview_btn:
			// Nothing happens while the view has no current address; otherwise the button is
			// hidden again and the current page is offered to an outside app.
			if(!TextUtils.isEmpty(webView.getUrl())){
				otherWebViewButton.setVisibility(View.GONE);
				Intent action = new Intent(
						Intent.ACTION_VIEW);
				action.setData(Uri.parse(webView.getUrl()));
				try {
					startActivity(action);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mc_web_view);
		ActionBar actionBar = getSupportActionBar();   
		if(actionBar != null){
			actionBar.hide();
		}
		// Order matters: the address and the view references must exist before setupWebView loads
		// the page.
		readUrlFromIntent();
		findViews();
		setupWebView();
	}
	
	@Override
	protected void onDestroy() {
		// Detaches the view from its layout and clears its children before destroying it, all
		// before super.onDestroy.
		if (webView != null) {
			ViewParent parent = webView.getParent();
			((ViewGroup) parent).removeView(webView);
			webView.removeAllViews();
			webView.destroy();
		}
		super.onDestroy();
	}
	
	/**
	 * Methods callable from page JavaScript through the mctools object; each acts on the enclosing
	 * activity.
	 */
	private class JsToJava{
		final McWebViewActivity activity=McWebViewActivity.this;
		@JavascriptInterface
		public void login(){
			UiUtil.startLoginActivity(activity, "", "H5");
		}
		
		@JavascriptInterface
		public String getUserInfo(){
			// Returns the logged-in user's id as text, encrypted with XorCipher under the value
			// from CachedValueHolder and then URL-encoded as UTF-8. It returns null when logged
			// out or when encoding fails.
			if(MyApplication.getInstance().isLoggedIn()){
				try {
					return URLEncoder.encode(XorCipher.encrypt(String.valueOf(MyApplication.getInstance().getLoginUserId()), CachedValueHolder.getCachedValue()), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@JavascriptInterface
		public void clickDownload(String downloadUrl){
			 // A new ApkDownloader is created for each call, using the address the page supplied.
			 ApkDownloader downloader=new ApkDownloader(activity);
			 downloader.downloadApk(downloadUrl);
		}
		@JavascriptInterface
		public void gotoProp(){
			UiUtil.openVipCenterWithScroll(activity,9,true);
		}
	}

	/**
	 * Set by onPause, so onResume resumes the WebView only after an actual pause and not on the
	 * first resume after onCreate.
	 */
	private boolean paused=false;

	@Override
    protected void onPause() {
		super.onPause();
		try {
			paused=true;
			// The WebView's onPause is looked up and called by reflection; a missing or failing
			// method is only logged.
			Method setTimeZoneMethod=webView.getClass().getMethod("onPause");
			setTimeZoneMethod.invoke(webView);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			if(paused){
				paused = false;
				Method setTimeZoneMethod=webView.getClass().getMethod("onResume");
				setTimeZoneMethod.invoke(webView);
			}
			// Runs on every resume, including the first, and calls a function named onResume
			// defined by the loaded page.
			webView.loadUrl("javascript:onResume()");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
}
