/*
 * A ViewPager that ignores swipes until setCanScroll(true). It catches IllegalArgumentException
 * from the base touch handling and returns false instead. Interception also checks the app-wide
 * tab list. On a page whose tab title is 直播, setStopMove(true) blocks interception. Otherwise the
 * canScroll rule decides.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.duowan.groundhog.mctools.MyApplication;

public class CustomViewPager extends ViewPager {

    /**
     * False by default, so a new pager ignores swipes until it is enabled.
     */
    private boolean canScroll = false;
    private boolean stopMove = false;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        int currItem = this.getCurrentItem();
        // The tab check runs only when the list has an entry at the current page index; otherwise
        // canScroll alone decides.
        if (MyApplication.tabList != null && MyApplication.tabList.size() > 0 && MyApplication.tabList.size() > currItem) {
            if (MyApplication.tabList.get(currItem).getTitle().equals("直播")) {

                // On the 直播 tab, stopMove blocks interception outright. Without it, control falls
                // through to the general canScroll rule below.
                if (stopMove) {

                    return false;
                }
            } else {

                // For other tabs, IllegalStateException from the base interception is also caught.
                if (!canScroll) {
                    return false;
                }
                try {
                    return super.onInterceptTouchEvent(ev);
                } catch (IllegalArgumentException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!canScroll) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Touch handling ignores the tab list and stopMove and depends only on canScroll.
        if (!canScroll) {
            return false;
        }
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    public void setCanScroll(boolean isCanScroll) {
        this.canScroll = isCanScroll;
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    /**
     * True blocks interception while the current page's tab is 直播.
     */
    public void setStopMove(boolean isCanScroll) {
        this.stopMove = isCanScroll;
    }
}
