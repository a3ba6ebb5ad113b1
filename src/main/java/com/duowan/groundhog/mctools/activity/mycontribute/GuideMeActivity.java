package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.web.WebNormalActivity;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

public class GuideMeActivity extends BaseActionBarActivity implements View.OnClickListener{
	
	private WebView webView;
	private Context context;
	private ImageView copyrightIv;
	private TextView confirmButton;
	private boolean checked = true;
	private LinearLayout connectLayout;
	private TextView connectDesc;
	
	/**
	 * Must run after setContentView, since it looks up the WebView from the inflated layout.
	 */
	private void initWebView() {
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportZoom(false);
		
		webView.getSettings().setLoadWithOverviewMode(true);
		
		webView.getSettings().setUseWideViewPort(true);
		
		// Captured so the anonymous clients can reach this activity's fields and loading helpers.
		final GuideMeActivity activity = this;
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);

				
			}
			
		});
		
		webView.setWebViewClient(new WebViewClient(){
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				// Pairs with the showLoading call made before the first load in initViews.
				activity.hideLoading();
				
				ViewGroup.LayoutParams layoutParams = activity.webView.getLayoutParams();
				// Content height is in CSS pixels, so multiplying by the scale gives view pixels;
				// for example, 1200 at scale 2.0 gives 2400. A page that reports 0 falls back to
				// the screen height so the view does not collapse.
				layoutParams.height = (int)(activity.webView.getContentHeight() * activity.webView.getScale());
				if(layoutParams.height == 0){
					layoutParams.height = DensityUtil.getScreenHeight(activity.context);
				}
				activity.webView.setLayoutParams(layoutParams);
				
			}
			
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url){
		    	// Loading the URL here and returning true keeps every clicked link inside this
		    	// WebView rather than handing it to another app.
		    	activity.webView.loadUrl(url);
		        return true;
		    }
		});
		
		
	}
	private void initViews() {
		
		initWebView();
		this.findViewById(R.id.click_look).setOnClickListener(this);
		
		copyrightIv = (ImageView) this.findViewById(R.id.copyright_iv);
		copyrightIv.setOnClickListener(this);
		confirmButton = (TextView) this.findViewById(R.id.confirm_bt);
		confirmButton.setOnClickListener(this);
		
		connectDesc = (TextView) this.findViewById(R.id.connnet_desc);
		connectLayout = (LinearLayout) this.findViewById(R.id.connect);
		
		final GuideMeActivity activity = this;
		//网络不可用
        this.findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Connectivity is checked again when the button is tapped; on success the panel is
				// hidden and the same guide URL used in initViews is loaded.
				if ((NetToolUtil.isNetworkAvailable(context))) {
					
					connectLayout.setVisibility(View.GONE);
					activity.webView.loadUrl(ContributeUtil.getFullUrl("/box/article/app/s/111646.html"));
					
				}else{					
					ToastUtil.showToast(getApplicationContext(),R.string.connect_net);
				}
					
				
			}});
        
		// With no network on first entry, the connect panel replaces the page and nothing loads
		// until the retry button finds a connection.
		if (!(NetToolUtil.isNetworkAvailable(this))) {
			connectLayout.setVisibility(View.VISIBLE);
			if(connectDesc != null){
				connectDesc.setText(getResources().getString(R.string.no_wifi_map));
			}
		}else{
			showLoading();
			webView.loadUrl(ContributeUtil.getFullUrl("/box/article/app/s/111646.html"));
		}
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.click_look:
				Intent intent = new Intent(this,WebNormalActivity.class);
				intent.putExtra("title", "投稿规则说明");
				intent.putExtra("contribute_url", ContributeUtil.getFullUrl("/box/article/app/72949.html"));
				startActivity(intent);
				break;
			case R.id.copyright_iv:
				// Unchecking disables clicks and removes the listener, so confirm does nothing
				// until the box is checked again; re-checking restores this activity as the
				// listener.
				if(checked){
					checked = false;
					copyrightIv.setImageResource(R.drawable.check_off);
					confirmButton.setClickable(false);
					confirmButton.setBackgroundResource(R.drawable.contribute_cancel_normal);
					confirmButton.setOnClickListener(null);
				}else{
					checked = true;
					copyrightIv.setImageResource(R.drawable.check_on);
					confirmButton.setBackgroundResource(R.drawable.contribute_ok_normal);
					confirmButton.setClickable(true);
					confirmButton.setOnClickListener(this);
				}
				break;
			case R.id.confirm_bt: //确认发布
				// The confirmation is saved before navigating, and finish() takes this guide off
				// the back stack so Back from MyContributeActivity does not return here.
				ContributeUtil.setGuideConfirmed(context);
				Intent myContributeIntent = new Intent(this,MyContributeActivity.class);
				startActivity(myContributeIntent);
				finish();
				break;
		}
		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		// Must be set before initViews, because the retry listener and onPageFinished read it.
		context = this;
		setContentView(R.layout.activity_contribute_guide_me);
		setTitleText("发布资源");
		
		initViews();
		
	}
}
