/*
 * Dialog that inflates a given layout as its whole content, can be closed by back or an outside
 * touch, and reports to an optional DialogViewCallback. setCallback hands the callback the
 * window's decor view at once, and dismiss notifies it before the dialog closes.
 */
package com.selbezo.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class CustomLayoutDialog extends Dialog {

	protected DialogViewCallback callback;

	private void initContentView(Context context, int layoutResId, int xmlWidth) {
		View contentView = LayoutInflater.from(context).inflate(layoutResId,
				null);
		if (callback != null) {
			callback.onViewCreated(contentView);
		}
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		// A width of zero or less, such as the constructor's -1, becomes MATCH_PARENT; the height
		// is always MATCH_PARENT.
		if (xmlWidth <= 0) {
			xmlWidth = LinearLayout.LayoutParams.MATCH_PARENT;
		}
		setContentView(contentView, new LinearLayout.LayoutParams(xmlWidth,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}

	public CustomLayoutDialog(Context context, int layoutResId, int theme) {
		super(context, theme);
		initContentView(context, layoutResId, -1);
	}

	public void setCallback(DialogViewCallback callback) {
		this.callback = callback;
		callback.onViewCreated(getWindow().getDecorView());
	}

	public abstract static class DialogViewCallback {
		public abstract void onViewCreated(View decorView);

		public void onDismiss() {
		}
	}

	@Override
	public void dismiss() {
		if (callback != null) {
			callback.onDismiss();
		}
		super.dismiss();
	}
}
