/*
 * ViewPager whose swiping stays off until setCanScroll(true) is called, since canScroll starts
 * false. Returning false from both touch methods leaves gestures to child and parent views, while
 * setCurrentItem still changes pages from code.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class McViewPager extends ViewPager {
    private boolean canScroll = false;

    public McViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public McViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting lets children receive every gesture while swiping is disabled.
        if (canScroll) {
            return super.onInterceptTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (canScroll) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

}
