/*
 * Splash screen that asks the ad API for one ad and moves on to MainActivity after whichever
 * delayed handler message, skip tap or return from the ad's link comes first. onCreate starts the
 * request and a 2 s fallback timer. A usable response shows the ad image and replaces that timer
 * with a 3 s one, while an API error schedules navigation 1 s later. Every timed path goes through
 * goToMain, which is gated by canNavigate. Clicking the ad clears that flag while the browser is
 * open, and onResume restores it and navigates. onDestroy also clears it, so messages still queued
 * after the activity dies do nothing.
 */
package com.duowan.groundhog.mctools.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.base.BaseApp;
import com.selbezo.core.callback.ApiCallback;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.entity.AdInfo;
import com.selbezo.model.result.AdResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.DrawableUtils;
import com.squareup.picasso.Picasso;
import com.umeng.message.PushAgent;

public class StarActivity extends Activity implements BaseApp.TaskStateListener, ApiCallback<AdResult> {
	private String TAG = StarActivity.this.getClass().getSimpleName();
	private Button skipButton = null;
	ImageView logoIcon = null;
	ImageView adImage = null;
	FrameLayout skipLayout = null;
	private AdInfo adInfo = null;
	private Context activityContext = null;
	private boolean autoSkip = true;
	private boolean canNavigate = true;
	private boolean clickedAd = false;

	public static boolean splashEnabled = true;

	/**
	 * Rounds to the nearest pixel: 12 sp at scaledDensity 2.0 gives 24.0 + 0.5 = 24.5, truncated
	 * to 24.
	 */
	private int spToPx(float spValue) {
		final float fontScale = getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	/**
	 * Sizes only the characters from start (inclusive) to end (exclusive); the rest of the text
	 * keeps the TextView's own size.
	 */
	private SpannableString buildSizedText(Context ctx, String sourceText, int start, int end, int sizeInSp) {
		SpannableString text = new SpannableString(sourceText);
		text.setSpan(new AbsoluteSizeSpan(spToPx(sizeInSp)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return text;
	}

	private void initViews() {
		TextView meesageText = (TextView) findViewById(R.id.versionTxt);

		skipLayout = (FrameLayout) findViewById(R.id.skip_layout);
		logoIcon = (ImageView) findViewById(R.id.logo_icon);
		adImage = (ImageView) findViewById(R.id.ad_image);
		skipButton = (Button) findViewById(R.id.skip_btn);

		// The skip area stays hidden until an ad bitmap has actually loaded.
		skipLayout.setVisibility(View.GONE);
		skipButton.setOnClickListener(new SkipClickListener());
		skipLayout.setOnClickListener(new SkipClickListener());
		adImage.setOnClickListener(new AdClickListener());

		String verName = ResourceCache.getVersionName(this, this.getPackageName());
		String messageText = meesageText.getText().toString() + " v" + verName + getResources().getString(R.string.version_last_name);
		// The span starts at index 8 of the combined string, so only the text from there on,
		// including the appended version, is drawn at 12 sp.
		meesageText.setText(this.buildSizedText(this, messageText, 8, messageText.length(), 12));
	}

	// 0: splash timeout, 1: ad display timeout, 2: ad request failed
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (autoSkip) {
					goToMain();
				}
				break;
			case 1:
				goToMain();
				break;
			case 2:
				goToMain();
				break;
			case 11:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void goToMain() {
		// Skipped while the ad's link is open or after onDestroy, so stale delayed messages cannot
		// start MainActivity twice.
		if (this.canNavigate) {
			Intent intent = new Intent(StarActivity.this, MainActivity.class);
			StarActivity.this.startActivity(intent);
			StarActivity.this.finish();
		}
	}

	private void showAd() {
		if (adInfo != null) {
			// Stops the 2 s fallback from firing, so the 3 s ad timer below decides when to leave.
			autoSkip = false;
			try {
				GameUtils.reportUserStat(this, 1, adInfo.getId(), 300, 1, null);
				DisplayMetrics dm = new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay().getMetrics(dm);
				int widthPixels = dm.widthPixels;
				int heightPixels = dm.heightPixels;
				int skipHeight = DensityUtil.dip2px(this, 100);
				ImageLoader.BitmapLoadCallback cb = new ImageLoader.BitmapLoadCallback() {
					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
					}

					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

						// Crops the ad to the full screen width and the screen height minus the
						// 100 dp reserved for the skip area, then swaps the logo for the ad.
						Bitmap realBitmap = UiUtil.cropCenter(bitmap, widthPixels, heightPixels - skipHeight);
						adImage.setImageBitmap(realBitmap);
						skipLayout.setVisibility(View.VISIBLE);
						logoIcon.setVisibility(View.GONE);
						adImage.setVisibility(View.VISIBLE);
					}

					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
					}
				};
				// The callback is stored on the view, keeping a reference to it for the length of
				// the image load.
				this.adImage.setTag(cb);
				ImageLoader.loadBitmap(this, adInfo.getImgUrl(), cb);
			} catch (Exception e) {
				Log.i("sss", "Exception");
				Log.i(TAG, e.toString());
			}
			// Sent even if the image failed or threw, so the screen still leaves 3 s after the
			// response.
			handler.sendEmptyMessageDelayed(1, 3000);
		} else {
			goToMain();
		}
	}

	@Override
	public void onTaskStateChanged(int state, int scene, int scheduleId) {
		// Notifies the push agent of app start only when the application reports task 0 in the
		// given state.
		if (MyApplication.getInstance().checkTaskState(0, state)) {
			PushAgent.getInstance(this).onAppStart();
		}

	}

	@Override
	public void onError(int code, String msg) {
		if (isFinishing()) {
			return;
		}
		// Cancels the 2 s fallback in favour of leaving 1 s after the error. If the activity is
		// already finishing, nothing is scheduled.
		autoSkip = false;
		handler.sendEmptyMessageDelayed(2, 1000);
	}

	@Override
	public void onResponse(ApiResponse<AdResult> response) {
		if (isFinishing()) {
			return;
		}
		try {
			if (response.isSuccess() && response.getResult() != null && response.getResult().getData() != null) {
				// Only the first ad is used. An empty list throws inside the try, so showAd is
				// skipped and the 2 s fallback with autoSkip still true navigates.
				adInfo = response.getResult().getData().get(0);

			}
			this.showAd();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isCanceled() {
		return isFinishing();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_activity);
		activityContext = this;
		// With the static flag off the activity just finishes, without opening MainActivity.
		if (splashEnabled) {
			this.initViews();
			try {
				ApiClient.getInstance().requestAds(1, 1, this);
			} catch (Exception e) {
				Log.i(TAG, e.toString());
			}
			handler.sendEmptyMessageDelayed(0, 2000);
			MyApplication.getInstance().addStateListener(this);
		} else {
			this.finish();
		}

	}

	@Override
	protected void onDestroy() {
		// Disables goToMain before teardown so queued handler messages become no-ops.
		this.canNavigate = false;
		try {
			if (adImage != null) {
				DrawableUtils.recycleDrawable(adImage.getDrawable());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		adInfo = null;
		activityContext = null;
		MyApplication.getInstance().removeStateListener(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Runs when the user comes back from the ad's link: navigation is re-enabled and
		// MainActivity opens at once.
		if (this.clickedAd) {
			this.canNavigate = true;
			this.goToMain();
		}
		super.onResume();
		MyApplication.getInstance().scheduleTasks(100);
	}

	private class SkipClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Navigates directly, without the canNavigate check.
			Intent intent = new Intent(StarActivity.this, MainActivity.class);
			StarActivity.this.startActivity(intent);
			StarActivity.this.finish();
		}
	}

	private class AdClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Ads with an empty link ignore the click.
			if (adInfo != null && !adInfo.getOrgUrl().equals("")) {
				GameUtils.setMcResourceStart(activityContext, 2, adInfo.getId(), 300, 1);
				clickedAd = true;
				try {
					UiUtil.openUrl(activityContext, adInfo.getOrgUrl());
					// Only cleared once the URL opened without an exception; on failure the
					// pending 3 s timer can still navigate.
					canNavigate = false;
				} catch (Exception e) {
					canNavigate = true;
				}
			}
		}

	}

}
