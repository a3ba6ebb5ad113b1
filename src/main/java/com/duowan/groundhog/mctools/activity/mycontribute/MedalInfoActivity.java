/*
 * Shows one medal's icon, name, description and upgrade hint for a user, fetched from the API.
 * onCreate sets the layout and calls initData, which replaces the layout's WebView with a plain
 * TextView for the description, reads the medal and user ids from the intent, and starts
 * loadMedalDetail. The API callback fills the views. Errors and missing data are also passed to
 * showDesc, which substitutes a placeholder text. showLoading and hideLoading are overridden to
 * drive a spinning image found in this layout.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.loginentity.MedalDetailsResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

public class MedalInfoActivity extends BaseActionBarActivity {
	Context context; 
	/**
	 * 0 means no long id was passed; initData then tries a string extra under the same key.
	 */
	long medalId;
	ImageView medalIcon;
	TextView medalTv;
	TextView upgradeTv;
	/**
	 * -1 means no user was given; loadMedalDetail then uses the logged-in user's id.
	 */
	private long userId;
	
	private WebView webView;
	private LinearLayout connectView;
	private TextView connectDesc;
	private View loadingView;
	private ImageView loadingImg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		setContentView(R.layout.activity_contribute_medal_info);
		
		setTitleText("荣誉勋章");
		initData();
	}
	
	private void initData(){
		connectView=(LinearLayout) findViewById(R.id.connect_view);
		connectDesc = (TextView) this.findViewById(R.id.connnet_desc);
		if(connectDesc != null){
			connectDesc.setText(context.getResources().getString(R.string.no_wifi_map));
		}
		
		setupDescView();
		
		medalIcon = (ImageView) findViewById(R.id.medal_icon);
		medalTv = (TextView) findViewById(R.id.medal_tv);
		upgradeTv = (TextView) findViewById(R.id.upgrade_tv);
		
		Intent intent = getIntent();
		// Ids may arrive as long extras or as strings. A string stored under the same key yields
		// the long default, so the fallback branches parse it instead. For example, "42" becomes
		// medalId 42, while an unparsable string leaves the default in place.
		medalId = intent.getLongExtra("medalId", 0l);
		userId = intent.getLongExtra("userId", -1l);
		if (medalId == 0){
			String sMedalId = getIntent().getStringExtra("medalId");
			if(!StringUtil.isBlank(sMedalId)){
				Long medalIdLong = StringUtil.parseLongOrDefault(sMedalId, 0l);
				if(medalIdLong != null){
					medalId = medalIdLong;
				}
			}
		}
		if (userId == -1){
			String sUserId = getIntent().getStringExtra("userId");
			if(!StringUtil.isBlank(sUserId)){
				Long userIdLong = StringUtil.parseLongOrDefault(sUserId, -1l);
				if(userIdLong != null){
					userId = userIdLong;
				}
			}
		}
		
		loadMedalDetail();
	}
	
	/**
	 * Created at runtime by setupDescView. It stays null if the insertion fails, and showDesc then
	 * returns without doing anything.
	 */
	private TextView sDescTv = null;
	/**
	 * Holds the last text shown, so an identical description is not parsed and set a second time.
	 */
	private String sLastDesc = null;
	/**
	 * Adds the TextView at the WebView's index, using the WebView's layout params, so it takes the
	 * same place in the parent; the WebView is then hidden. The TextView stays hidden until
	 * showDesc gives it text.
	 */
	private void setupDescView(){
		webView = (WebView) findViewById(R.id.webview);
		if(webView != null){
			try {
				final ViewGroup vg = (ViewGroup)webView.getParent();
				final ViewGroup.LayoutParams lp = webView.getLayoutParams();
				int insertIndex = vg.indexOfChild(webView);
				sDescTv = new TextView(context);
				sDescTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				sDescTv.setTextColor(0xFF5B4A36);
				sDescTv.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, 
						getResources().getDisplayMetrics()), 1);
				int padHor = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, 
						getResources().getDisplayMetrics());
				int padVer = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, 
						getResources().getDisplayMetrics());
				sDescTv.setPadding(padHor, padVer, padHor, padVer);
				
				sDescTv.setVisibility(View.GONE);
				vg.addView(sDescTv, insertIndex,lp);
			} catch(Throwable t){
				// Any failure while building or inserting leaves the description view null, so the
				// rest of the screen still works without it.
				sDescTv = null;
			}
			webView.setVisibility(View.GONE);
		}
	}
	
	private void loadMedalDetail(){
		if (NetToolUtil.isNetworkAvailable(this)) {
			connectView.setVisibility(View.GONE);
			showLoading();
			// A positive userId from the intent chooses whose medal to load; otherwise the
			// logged-in user's id is sent.
			ApiClient.getInstance().loadMedalDetails(userId > 0 ? userId : ((MyApplication) getApplication()).getLoginUserId(), medalId,
					new ApiCallback2<ApiResponse<MedalDetailsResult>>() {

						@Override
						public boolean isCanceled() {
							// Reports the request as canceled once the activity is finishing.
							if (isFinishing()) {
								return true;
							}
							return false;
						}

						@Override
						public void onError(int errCode, String errMsg) {
							hideLoading();
							showDesc("");
						}

						@Override
						public void onSuccess(ApiResponse<MedalDetailsResult> result) {
							hideLoading();
							if (result == null || !result.isSuccess() || result.getResult() == null) {
								showDesc("");
								return;
							}
							if (result.getResult().medal != null){
								if(!StringUtil.isBlank(result.getResult().medal.bigIconUrl)){
									ImageLoader.loadImage(context, result.getResult().medal.bigIconUrl, medalIcon);
								}
								medalTv.setText(result.getResult().medal.name);
								
								showDesc(result.getResult().medal.description);
							} else {
								showDesc("");
							}
							if(StringUtil.isBlank(result.getResult().toNextMedalScoreDesc)){
								upgradeTv.setVisibility(View.GONE);
							} else {
								// The upgrade hint is hidden when the medal belongs to someone
								// else, meaning userId is positive and differs from the logged-in
								// id. With userId -1 the medal is the viewer's own, so the hint is
								// shown.
								if(userId > 0 && userId != MyApplication.getInstance().getLoginUserId()){ // 查看他人的勋章，不提示升级
									upgradeTv.setVisibility(View.GONE);
								} else {
									upgradeTv.setText(result.getResult().toNextMedalScoreDesc);
									upgradeTv.setVisibility(View.VISIBLE);
								}
							}
						}
					});
		} else {
			// When offline, no request is made; the connect panel is shown along with a toast.
			connectView.setVisibility(View.VISIBLE);
			hideLoading();
			ToastUtil.showToast(getApplicationContext(), R.string.connect_net);
		}
	}
	
	private void showDesc(String desc){
		if(sDescTv == null){
			return;
		}
		if(desc == null){
			desc = "";
		} else {
			desc = desc.trim();
		}
		// Image tags are removed case-insensitively before HTML parsing, so "<IMG src=a>Gold"
		// becomes "Gold". A result that ends up empty falls back to the placeholder text.
		desc = desc.replaceAll("(?i)<img[^>]*>", "").trim();
		if(desc.length() == 0){
			desc = "暂无勋章说明";
		}
		if(desc.equals(sLastDesc)){
			return;
		}
		sLastDesc = desc;
		
		Spanned descSpan = null;
		try {
			descSpan = Html.fromHtml(desc);
		} catch(Throwable t){
		}
		// If HTML parsing throws, the plain string is shown instead.
		CharSequence descText = descSpan == null ? desc : descSpan;
		sDescTv.setText(descText);
		sDescTv.setVisibility(View.VISIBLE);
	}

	@Override
	public void showLoading() {
    	// The loading views are looked up once, on first use; if the layout has no R.id.loading,
    	// they stay null and both loading methods do nothing.
    	if(loadingView == null) {
    		loadingView = findViewById(R.id.loading);
    		loadingImg = (ImageView) findViewById(R.id.img);
    	}
    	if(loadingView != null){
    		loadingView.setVisibility(View.VISIBLE);
	    	Animation loadingAnim = AnimationUtils.loadAnimation(this,R.anim.round_loading);
	    	LinearInterpolator lin = new LinearInterpolator(); 
	    	loadingAnim.setInterpolator(lin); 
	    	loadingImg.startAnimation(loadingAnim);
    	}
	}

	@Override
	public void hideLoading() {
    	// Does nothing until showLoading has found the loading view.
    	if(loadingView != null){
    		loadingView.setVisibility(View.GONE);
    		loadingImg.clearAnimation();
    	}
	}

}
