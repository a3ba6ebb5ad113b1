/*
 * Asks the user to confirm a contribution repeal and puts contributeCount into the content text.
 * OK calls onConfirm and then closes the dialog; Cancel, Back or a touch outside closes it without
 * calling the listener.
 */
package com.duowan.groundhog.mctools.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.util.DensityUtil;

/**
 * 确认对话框
 */
public class RepealConfirmDialog extends Dialog {
    private RepealConfirmListener listener;
    private Context context;
    private int contributeCount;//文案中显示的数量

    public RepealConfirmDialog(Context context,int contributeCount, RepealConfirmListener listener) {
        super(context, R.style.loading_dialog);
        this.context = context;
        this.contributeCount = contributeCount;
        setContentView(R.layout.dialog_repeal_contribute_confirm);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        this.listener = listener;
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = (int) (0.85F * DensityUtil.getScreenWidth(context));
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(lp);
        bindViews();
    }

    /**
     * The count fills the format argument of contribute_repeal_dialog_content.
     */
    public void bindViews() {
        findViewById(R.id.ok).setOnClickListener(clickListener);
        findViewById(R.id.cancel).setOnClickListener(clickListener);
        ((TextView) findViewById(R.id.dialog_content)).setText(context.getString(R.string.contribute_repeal_dialog_content,contributeCount));
    }

    public interface RepealConfirmListener {
        public void onConfirm();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ok) {
                listener.onConfirm();
            }
            // Runs for both buttons, so Cancel needs no branch of its own.
            dismiss();
        }
    };
}
