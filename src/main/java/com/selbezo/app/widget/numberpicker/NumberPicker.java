/*
 * Draws a column of numbers itself, keeping the scroll as value plus a pixel offset from that
 * value's row. Drags and the scroller move the wheel only through scrollWheel. On release a fast
 * finger starts a fling and a slow one a short scroll that cancels the offset; computeScroll feeds
 * each scroller step into scrollWheel and, if the scroller stops between rows, starts such a
 * scroll again to settle on a row.
 */
package com.selbezo.app.widget.numberpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A wheel of the numbers minValue..maxValue. Dragging or flinging it steps the value one row at a
 * time and stops at the bounds; the middle row is the value, with the label beside it.
 */
public class NumberPicker extends View {
    private int minValue;
    private int maxValue;
    private int value;
    private int visibleItems = 3;
    private String label;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int rowHeight;
    /** How far the wheel is dragged from the value's row, in pixels (positive: towards larger values). */
    private int offset;
    private float lastY;
    /**
     * Scroller y already applied, so each step passes only the new distance; reset to 0 whenever a
     * scroll starts from 0.
     */
    private int lastScrollerY;
    private VelocityTracker velocityTracker;
    private final KineticScroller scroller;
    private final int minFlingVelocity;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        rowHeight = (int) (40 * density);
        textPaint.setTextSize(18 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        scroller = new KineticScroller(context, null);
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public void setVisibaleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        // Keeps minValue <= maxValue; setValue then clamps value into the new range.
        if (maxValue < minValue) {
            maxValue = minValue;
        }
        setValue(value);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        if (minValue > maxValue) {
            minValue = maxValue;
        }
        setValue(value);
    }

    /**
     * A value outside minValue..maxValue is set to the nearer bound.
     */
    public void setValue(int value) {
        this.value = Math.max(minValue, Math.min(maxValue, value));
        offset = 0;
        invalidate();
    }

    public int getValue() {
        return value;
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    /**
     * Moves the wheel by dy pixels: each half row passed steps the value, and the wheel does not
     * move past either bound.
     */
    void scrollWheel(int dy) {
        offset += dy;
        // Example with rowHeight 40: offset 25 passes half a row, so value grows by one and offset
        // becomes -15, drawing the new value 15 pixels below the middle.
        while (offset >= rowHeight / 2 && value < maxValue) {
            value++;
            offset -= rowHeight;
        }
        while (offset <= -rowHeight / 2 && value > minValue) {
            value--;
            offset += rowHeight;
        }
        // At a bound the wheel cannot be pulled further out, so the leftover offset is dropped.
        if ((value == maxValue && offset > 0) || (value == minValue && offset < 0)) {
            offset = 0;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) (textPaint.getTextSize() * 5), widthMeasureSpec);
        int height = resolveSize(rowHeight * visibleItems, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops any fling so the finger takes the wheel where it is.
                scroller.setFinished(true);
                lastY = event.getY();
                // The parent must not take the vertical drag from the wheel.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging up brings the larger numbers into the middle.
                scrollWheel((int) (lastY - event.getY()));
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                // Negated so an upward fling, whose y velocity is negative, moves to larger values
                // as an upward drag does.
                int velocity = (int) -velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                lastScrollerY = 0;
                if (Math.abs(velocity) > minFlingVelocity) {
                    scroller.fling(0, 0, 0, velocity, 0, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);
                } else {
                    // Scrolls by -offset in 200 ms so the current value's row ends in the middle.
                    scroller.startScroll(0, 0, 0, -offset, 200);
                }
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        if (scroller.isFinished()) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            scrollWheel(y - lastScrollerY);
            lastScrollerY = y;
            // A fling that reaches a bound is stopped there.
            if ((value == maxValue || value == minValue) && offset == 0) {
                scroller.setFinished(true);
            }
        }
        // A fling that ends between rows is followed by a settling scroll.
        if (scroller.isFinished() && offset != 0) {
            lastScrollerY = 0;
            scroller.startScroll(0, 0, 0, -offset, 200);
        }
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        // Shifting by half of ascent plus descent centers the text's body on the view's middle.
        float centerY = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        // With 3 visible items this draws rows -1, 0 and 1 around value; rows past either bound
        // stay blank.
        for (int i = -visibleItems / 2; i <= visibleItems / 2; i++) {
            int shown = value + i;
            if (shown < minValue || shown > maxValue) {
                continue;
            }
            textPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            // A positive offset moves every row up, bringing larger numbers toward the middle.
            canvas.drawText(String.valueOf(shown), centerX, centerY + i * rowHeight - offset, textPaint);
        }
        if (label != null) {
            textPaint.setColor(Color.BLACK);
            canvas.drawText(label, centerX + textPaint.getTextSize() * 2, centerY, textPaint);
        }
    }
}
