/*
 * Replaces an ImageView's normal click handling with a touch listener that fires the click
 * callback only when the finger moves less than 50 pixels horizontally between down and up.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * 优化点击的imageview
 * 
 */
public class OptimizedClickImageView extends ImageView {
    float downX = -1;
    OnClickListener clickListener;

    // 按下与抬起的横向位移小于50像素才视为点击
    OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            case MotionEvent.ACTION_UP: {
                // Example: down at x 100 and up at 130 gives 30 and fires the click; up at 160
                // gives 60 and does not. Vertical movement is not checked.
                float distanceX = Math.abs(event.getX() - downX);
                if (distanceX < 50.0f && clickListener != null) {
                    clickListener.onClick(v);
                }
            }
                break;
            }
            // Every event is consumed, so the view's own click handling never runs and only
            // clickListener reports taps.
            return true;
        }
    };

    public OptimizedClickImageView(Context context) {
        super(context);
    }

    public OptimizedClickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OptimizedClickImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        this.clickListener = l;
        // The listener is not passed to the superclass; installing the touch listener is what
        // makes it fire.
        this.setOnTouchListener(touchListener);
    }
}
