/*
 * An EditText that turns a quick tap into a custom click callback, but only for a logged-in user.
 * A press shorter than 500 ms that ends in ACTION_UP opens the login screen when no user is logged
 * in, and otherwise calls the listener. Touches continue on to normal EditText handling unless the
 * login screen was opened.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.duowan.groundhog.mctools.MyApplication;
import com.selbezo.app.util.UiUtil;

public class ClickLinstenerEditText extends EditText {

    private boolean pressed = false;
    private long downTime = 0;
    private OnEditTextClickListener clickListener;
    private boolean clickEnabled = true;

    public ClickLinstenerEditText(Context context) {
        super(context);
    }

    public ClickLinstenerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickLinstenerEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, every touch is consumed without reaching EditText, so focus and the
        // cursor stay unchanged.
        if (!clickEnabled) {
            return true;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            pressed = true;
            downTime = System.currentTimeMillis();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (pressed) {
                // A cancelled press or a longer press only resets the state. For example, down at
                // 1000 ms and up at 1300 ms counts as a click, but up at 1600 ms does not.
                if (event.getAction() == MotionEvent.ACTION_UP && System.currentTimeMillis() - downTime < 500) {
                    if (!MyApplication.getInstance().isLoggedIn()) {
                        UiUtil.startLoginActivity(getContext().getApplicationContext(), "", "视频");
                        // Returning here consumes the up event before EditText handles it.
                        return true;
                    }
                    if (clickListener != null) {
                        clickListener.onClick();
                    }
                }
                downTime = 0;
                pressed = false;
            }
            break;

        }
        return super.onTouchEvent(event);
    }

    public void setClickEnable(boolean enable) {
        this.clickEnabled = enable;
    }

    public void setOnClickEidtTextListener(OnEditTextClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnEditTextClickListener {
        public void onClick();
    }
}
