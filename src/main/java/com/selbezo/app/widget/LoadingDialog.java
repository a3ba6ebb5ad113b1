/*
 * Shows one modal loading dialog for an activity, built from a layout with an optional message
 * line, and closes it on request. showLoading creates the dialog only when none is showing, so a
 * second call while it is up changes nothing, not even the message. dismissDialog closes and
 * forgets the dialog. The callback given to showLoading runs whenever that dialog is dismissed,
 * whether through dismissDialog or otherwise.
 */
package com.selbezo.app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.util.Callback;
import com.selbezo.util.StringUtil;

public class LoadingDialog {

    private Dialog dialog;

    private Activity activity;

    private TextView messageView;

    public LoadingDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * 关闭加载数据的框
     */
    public void dismissDialog() {
        if (dialog != null) {
            Log.i("test5","dlg is dismiss prev");
            dialog.dismiss();

            Log.i("test5","dlg is dismiss next");
        }else{
            Log.i("test5","dlg isdismiss is null");
        }
        // Cleared in both branches, so the next showLoading always builds a fresh dialog.
        dialog = null;
    }

    public void showLoading(int layoutId, final String message, final Callback callback) {
        try {
            if (dialog != null && dialog.isShowing()) {
                // already showing
            } else {
                // A dialog that exists but is no longer showing is discarded before a new one is
                // built.
                dismissDialog();
                dialog = new Dialog(activity, R.style.dialog);
                Window window = dialog.getWindow();
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.gravity = Gravity.CENTER;
                LayoutInflater inflater = activity.getLayoutInflater();
                View view = inflater.inflate(layoutId, null);
                // If the layout has no view with this id, the message is simply not shown.
                messageView = (TextView) view.findViewById(android.support.v4.R.id.text);
                if (messageView != null) {
                    if (!StringUtil.isBlank(message)) {
                        messageView.setText(message);
                    } else {
                        messageView.setVisibility(View.GONE);
                    }
                }
                view.setVisibility(View.VISIBLE);
                window.setAttributes(params);
                dialog.setContentView(view);
                // Outside touches do not close it, but the back key still can, and that also fires
                // the callback.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (callback != null) {
                            callback.invoke();
                        }
                    }
                });
                dialog.show();
            }
        } catch (Exception exx) {
            // Any failure while building or showing the dialog is printed and swallowed, so
            // callers get no error.
            exx.printStackTrace();
        }

    }

    public void showMessage(String message) {
        showLoading(R.layout.ld_layout, message, null);
    }

}
