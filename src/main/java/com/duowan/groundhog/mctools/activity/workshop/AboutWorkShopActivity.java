/*
 * Shows the workshop system introduction page in a WebView, with a spinning loading indicator
 * while pages load. For logged-in users it also asks the server whether they may create a
 * workshop. Only when the answer's canCreate is 1 does it add a create link, whose click opens a
 * dialog with the server's description text. Failures of that request are ignored, so the link
 * simply does not appear.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.mycontribute.ContributeUtil;
import com.selbezo.app.api.ApiClient;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.workshop.WorkshopCreatePermissionResult;
import com.selbezo.netapi.response.ApiResponse;

/**
 * 工作室系统介绍
 * 
 *
 */
public class AboutWorkShopActivity extends BaseActionBarActivity {

	private View loadingView;
	private ImageView loadingImage;

	/**
	 * The callback reports itself cancelled once the activity is finishing.
	 */
	private void checkCreatePermission() {
		ApiClient.getInstance().getWorkshopCreatePermission(new ApiCallback2<ApiResponse<WorkshopCreatePermissionResult>>() {

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				
			}

			@Override
			public void onSuccess(final ApiResponse<WorkshopCreatePermissionResult> data) {
				// Requires a non-null response, a success flag and a result; any canCreate value
				// other than 1 leaves the screen unchanged.
				if (data != null && data.isSuccess() && data.getResult() != null) {
					final WorkshopCreatePermissionResult result = data.getResult();
					if (result.canCreate == 1) {
						showLinkLayout(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showAboutDialog(result.desc);
							}
						}, "创建工作室");
					}
				}
			}

			@Override
			public boolean isCanceled() {
				return isFinishing();
			}
		});
	}

	/**
	 * The dialog closes on its confirm button or on a touch outside it.
	 */
	public void showAboutDialog(String message) {
		final View dialogView = LayoutInflater.from(this).inflate(R.layout.workshop_about_dialog, null);
		((TextView) dialogView.findViewById(R.id.txt)).setText(message);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).show();
		dialog.setCanceledOnTouchOutside(true);
		dialogView.findViewById(R.id.twice_confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_workshop_acitivity);
		setTitleText("工作室系统介绍");
		// The permission check starts only when logged in, and runs alongside the page load.
		if (MyApplication.getInstance().isLoggedIn()) {
			checkCreatePermission();
		}
		final WebView webView = (WebView) findViewById(R.id.web);
		// The relative article path is turned into a full address by ContributeUtil.getFullUrl.
		webView.loadUrl(ContributeUtil.getFullUrl("/box/article/app/s/115966.html"));
		// Page start shows the spinner, and every way a load ends (finished, general error or
		// certificate error) hides it.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				hideLoading();
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showLoading();
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				hideLoading();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// super keeps the default handling of the certificate error; only the spinner is
				// hidden here.
				hideLoading();
				super.onReceivedSslError(view, handler, error);
			}

		});
	}

	@Override
	public void showLoading() {
		// Views are looked up on first use. If the layout has no loading view, both methods do
		// nothing.
		if (loadingView == null) {
			loadingView = findViewById(R.id.loading);
			loadingImage = (ImageView) findViewById(R.id.img);
		}
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.round_loading);
			anim.setInterpolator(new LinearInterpolator());
			loadingImage.startAnimation(anim);
		}
	}

	@Override
	public void hideLoading() {
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
			loadingImage.clearAnimation();
		}
	}
}
