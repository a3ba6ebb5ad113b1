package com.selbezo.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A cover whose owner hands it the touches (handleTouch): a touch that ends less than 50 px
 * sideways from where it went down is a click.
 */
public class OptimizedClickView extends View {
    private float downX = -1;
    private OnClickListener clickListener;

    public OptimizedClickView(Context context) {
        super(context);
    }

    public OptimizedClickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        this.clickListener = l;
    }

    public void handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) < 50.0f && clickListener != null) {
                    clickListener.onClick(this);
                }
                break;
        }
    }
}
