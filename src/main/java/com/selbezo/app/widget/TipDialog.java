/*
 * Dialog that inflates a given layout and fills its tip2 text view with the service policy text.
 * LinkMovementMethod makes the links in that text tappable. The overridden setContentView does
 * this lookup, so every layout passed in needs a tip2 view.
 */
package com.selbezo.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.UiUtil;

public  class TipDialog extends Dialog{
	private TextView tipText;
	protected ContentCallback callback;
	public TipDialog(Context context, int layoutId,int theme) {
		super(context, theme);
		initContent(context,layoutId,-1);
	}
	private void initContent(Context context,int layoutId,int width) {
		View dialogView = LayoutInflater.from(context).inflate(layoutId, null);
		// callback is still null while the constructor runs. Content hooks therefore reach the
		// view only through setCallback, which calls onInit on the decor view.
		if(callback != null)callback.onInit(dialogView);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		// A width of zero or less, such as the -1 passed by the constructor, becomes MATCH_PARENT.
		width = width <= 0 ? LinearLayout.LayoutParams.MATCH_PARENT : width;
		setContentView(dialogView,new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * callback must be non-null, because onInit is called on it at once.
	 */
	public void setCallback(ContentCallback callback) {
		this.callback = callback;
		callback.onInit(getWindow().getDecorView());
	}

	public static abstract class ContentCallback {
		public abstract void onInit(View view);

		public void onDismiss() {
		}
	}

	public void dismiss() {
		if(callback != null)callback.onDismiss();
		super.dismiss();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view);
		tipText = (TextView) view.findViewById(R.id.tip2);
		tipText.setText(UiUtil.buildServicePolicyText(this.getContext()));
		tipText.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
