/*
 * Lets a TextView scroll its text as a marquee without holding focus. TextView's marquee depends
 * on focus, so isFocused and both focus callbacks report the marqueeEnabled flag instead of the
 * real focus state.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 可跑马灯的textView
 */
public class MarqueeTextView extends TextView {
    /**
     * 如果没有focus是否也支持滚动
     */
    private boolean marqueeEnabled = false;

    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return marqueeEnabled;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
            Rect previouslyFocusedRect) {
        super.onFocusChanged(marqueeEnabled, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(marqueeEnabled);
    }

    public void setMarqueeEnable(boolean enable) {
        // Returns early when unchanged, so ellipsize is not reset and the marquee is not
        // restarted.
        if (marqueeEnabled == enable) {
            return;
        }
        marqueeEnabled = enable;
        // Enabling switches to marquee ellipsizing; disabling falls back to a trailing ellipsis.
        if (marqueeEnabled) {
            setEllipsize(TextUtils.TruncateAt.MARQUEE);
        } else {
            setEllipsize(TextUtils.TruncateAt.END);
        }
        // Reports a window focus change carrying the new flag, so the TextView starts or stops the
        // marquee at once.
        onWindowFocusChanged(marqueeEnabled);
    }
}
