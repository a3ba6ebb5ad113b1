/*
 * Shows a full-width modal dialog holding a CircularProgressView and updates that view in place.
 * The first showProgress call builds and shows the dialog. Later calls made while it is showing
 * only push the new text and progress into the same view, until dismissDialog closes it; the next
 * call after that builds a new dialog.
 */
package com.selbezo.app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.duowan.groundhog.mctools.R;

public class ProgressDialogHelper {
	private Dialog dialog;
	private Activity activity;
	private CircularProgressView progressView;

	public ProgressDialogHelper(Activity activity) {
		this.activity = activity;
	}
	
	public void dismissDialog(){
		if (null != dialog) {
			dialog.dismiss();
		}
		dialog = null;
	}

	/**
	 * 显示读取进度
	 */
	public void showProgress(final int progress,
			final String progressText) {
		try {
			// progressView is assigned whenever the dialog is built, so it is non-null here.
			if (dialog != null && dialog.isShowing()) {
				progressView.setTextStr(progressText);
				progressView.setProgress(progress);
			} else {
				dismissDialog();
				dialog = new Dialog(activity, R.style.dialog);
				Window window = dialog.getWindow();
				// 让布局全屏幕显示
				window.getDecorView().setPadding(0, 0, 0, 0);
				WindowManager.LayoutParams lp = window.getAttributes();
				// The width spans the screen while the height follows the layout.
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				window.setAttributes(lp);
				LayoutInflater inflater = activity.getLayoutInflater();
				View view = inflater.inflate(R.layout.circluar_loading_layout,null);
				progressView = (CircularProgressView)view.findViewById(R.id.circular_view);
				progressView.setTextStr(progressText);
				progressView.setProgress(progress);
				view.setVisibility(View.VISIBLE);
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){

					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode,
							KeyEvent event) {
						// Consumes only non-repeated back key events; all other key
						// events get default handling.
						if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0){
							return true;
						}
						return false;
					}
					
				});
				dialog.setContentView(view);
				// Outside touches cannot close it, and the key listener absorbs a first back
				// press, so it normally stays up until dismissDialog.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		} catch (Exception exx) {
			// Errors are printed and swallowed.
			exx.printStackTrace();
		}
	}

}
