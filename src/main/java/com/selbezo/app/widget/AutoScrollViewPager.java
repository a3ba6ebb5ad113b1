/*
 * Turns a ViewPager page by page on a timer. startAutoScroll posts scrollTask on a main-looper
 * Handler. Each run advances one page through scrollOnce, then reposts itself after interval ms
 * while autoScroll stays true. stopAutoScroll clears the flag and removes any pending run. A touch
 * pauses the timer on ACTION_DOWN and restarts it on ACTION_UP or ACTION_CANCEL, but only if that
 * touch did the pausing. In dispatchTouchEvent, swipes on the first or last page are handled
 * according to slideBorderMode before the event reaches normal ViewPager handling.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A banner pager that turns to the next page every interval ms while auto scroll is on.
 */
public class AutoScrollViewPager extends ViewPager {
    /** A swipe past the first or last page does nothing. */
    public static final int SLIDE_BORDER_MODE_NONE = 0;
    /** A swipe past the first or last page goes round to the other end. */
    public static final int SLIDE_BORDER_MODE_CYCLE = 1;
    /** A swipe past the first or last page is left to the parent. */
    public static final int SLIDE_BORDER_MODE_TO_PARENT = 2;

    /**
     * Delay in milliseconds between page turns. It is read each time the task is posted, so a
     * change takes effect from the next post.
     */
    private long interval = 1500;
    private boolean cycle = true;
    private boolean stopScrollWhenTouch = true;
    /**
     * Any value other than NONE or TO_PARENT behaves like CYCLE in dispatchTouchEvent.
     */
    private int slideBorderMode = SLIDE_BORDER_MODE_NONE;
    private boolean borderAnimation = true;
    private boolean autoScroll;
    /**
     * True only between an ACTION_DOWN that paused a running auto scroll and the next ACTION_UP or
     * ACTION_CANCEL, so a touch never starts an auto scroll that was off before it.
     */
    private boolean stoppedByTouch;
    /**
     * X of the last ACTION_DOWN, the reference for which way a drag goes on a border page; it is
     * only updated when slideBorderMode is not NONE.
     */
    private float downX;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            if (autoScroll) {
                handler.postDelayed(this, interval);
            }
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoScroll() {
        autoScroll = true;
        // Removing any queued run first keeps repeated start calls from stacking timers that would
        // turn pages faster than interval.
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, interval);
    }

    public void stopAutoScroll() {
        autoScroll = false;
        handler.removeCallbacks(scrollTask);
    }

    /**
     * The next page; after the last one, the first again when cycle is on.
     */
    void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        // With no adapter or a single page there is nothing to turn to; the timer keeps reposting
        // but has no effect.
        if (adapter == null || adapter.getCount() <= 1) {
            return;
        }
        int next = getCurrentItem() + 1;
        if (next < adapter.getCount()) {
            setCurrentItem(next, true);
        } else if (cycle) {
            setCurrentItem(0, borderAnimation);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (stopScrollWhenTouch) {
            if (action == MotionEvent.ACTION_DOWN && autoScroll) {
                stoppedByTouch = true;
                stopAutoScroll();
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && stoppedByTouch) {
                stoppedByTouch = false;
                startAutoScroll();
            }
        }
        if (slideBorderMode != SLIDE_BORDER_MODE_NONE && getAdapter() != null) {
            if (action == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
            }
            int count = getAdapter().getCount();
            int current = getCurrentItem();
            // A finger right of the down point on page 0 means a drag before the first page; left
            // of it on the last page means a drag past the end. With one page both can hold, and
            // pastFirst wins in the jump below.
            boolean pastFirst = current == 0 && ev.getX() > downX;
            boolean pastLast = current == count - 1 && ev.getX() < downX;
            if (pastFirst || pastLast) {
                if (slideBorderMode == SLIDE_BORDER_MODE_TO_PARENT) {
                    // Letting the parent intercept hands the border swipe to it.
                    getParent().requestDisallowInterceptTouchEvent(false);
                } else if (action == MotionEvent.ACTION_UP && count > 1) {
                    setCurrentItem(pastFirst ? count - 1 : 0, borderAnimation);
                }
                return super.dispatchTouchEvent(ev);
            }
            // Inside the pages the pager keeps the gesture by stopping the parent from
            // intercepting it.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
        this.stopScrollWhenTouch = stopScrollWhenTouch;
    }

    public void setSlideBorderMode(int slideBorderMode) {
        this.slideBorderMode = slideBorderMode;
    }

    public void setBorderAnimation(boolean borderAnimation) {
        this.borderAnimation = borderAnimation;
    }
}
