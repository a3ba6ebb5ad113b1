/*
 * A FrameLayout that can derive one of its sides from the other using a ratio, set in XML
 * attributes or in code. autoAspect picks the mode: 0 measures normally, 1 makes height follow
 * width, and 2 makes width follow height. aspectRatio is width divided by height.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.duowan.groundhog.mctools.R;

public class AutoAspectFrameLayout extends FrameLayout {

    /**
     * Any value other than 0, 1 or 2 ends up with a single plain measure.
     */
    private int autoAspect = 0;
    private float aspectRatio = 1f;

    /**
     * Only the constructors that take an AttributeSet read attributes; this one keeps the defaults
     * 0 and 1.
     */
    public AutoAspectFrameLayout(Context context) {
        super(context);
    }

    public AutoAspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public AutoAspectFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
    }

    public AutoAspectFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadAttributes(context, attrs);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AutoAspectFrameLayout);
        autoAspect = ta.getInt(R.styleable.AutoAspectFrameLayout_autoAspect, 0);
        aspectRatio = ta.getFloat(R.styleable.AutoAspectFrameLayout_autoAspectRatio, 1f);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (autoAspect == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            // In mode 1 with an exact width, height is forced to width / ratio. For example, width
            // 300 and ratio 1.5 give an exact height of 200; the cast drops any fraction.
            if (widthMode == MeasureSpec.EXACTLY && autoAspect == 1) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (widthSize / aspectRatio), MeasureSpec.EXACTLY);
            } else if (heightMode == MeasureSpec.EXACTLY && autoAspect == 2) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (heightSize * aspectRatio), MeasureSpec.EXACTLY);
            } else {
                // Without an exact source side, the view is first measured normally to learn its
                // size. The dependent side is then recomputed from that result and measured a
                // second time below.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                final int width = getMeasuredWidth();
                final int height = getMeasuredHeight();

                if (autoAspect == 1) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width / aspectRatio), MeasureSpec.EXACTLY);
                } else if (autoAspect == 2) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (height * aspectRatio), MeasureSpec.EXACTLY);
                } else {
                    // Reached only for an unknown mode, where the first measurement stands.
                    return;
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Ignored while autoAspect is 0, so set the mode before the ratio.
     */
    public void setAspectRatio(float ratio) {
        if (autoAspect != 0) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    /**
     * Asks for a new layout only when the mode actually changes.
     */
    public void setAutoAspec(int value) {
        if (autoAspect != value) {
            autoAspect = value;
            requestLayout();
        }
    }

}
