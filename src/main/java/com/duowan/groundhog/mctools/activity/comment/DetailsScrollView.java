/*
 * A scroll view for a details page that restores a collapsed header. Each touch-down looks up the
 * root view's top layout once, caches it and arms a pending reset. When the view later
 * over-scrolls at the top while that layout has collapsed to zero height, the layout is expanded
 * back to the height given through setTopHeight. The view also pins itself to the top of a
 * RelativeLayout parent and never auto-scrolls toward focused children.
 */
package com.duowan.groundhog.mctools.activity.comment;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.duowan.groundhog.mctools.R;

public class DetailsScrollView extends ScrollView {

    /**
     * Returning 0 stops the view from jumping to bring a focused or requested child rectangle into
     * view.
     */
    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        return 0;
    }

    private boolean touched;
    private boolean pendingReset;

    public DetailsScrollView(Context context) {
        super(context);
    }

    public DetailsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailsScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Aligns the view to the top of a RelativeLayout parent and turns a wrap_content height into
     * match_parent, while a fixed height such as 300 px stays. Any error here is swallowed and the
     * view still attaches.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT)
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                setLayoutParams(params);
            }

        } catch (Throwable th) {
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * topLayout stays null until the first ACTION_DOWN, so nothing happens before a touch. Per
     * touch the reset fires at most once: the layout is expanded to the stored topHeight only when
     * scrollY is at or above the top, a reset is pending and the layout's height is 0.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if (topLayout != null) {
            int topHeight = topLayout.getHeight();
            if (scrollY <= 0 && pendingReset && topHeight == 0) {
                CommentTopLayoutUtil.expand(topLayout,this.topHeight);
                invalidate();
                pendingReset = false;
                touched=false;
            }
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }


    private int lastTouchY;
    /**
     * Height the top layout is restored to. It stays 0 until setTopHeight is called.
     */
    private int topHeight;
    private RelativeLayout topLayout;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchY = (int) ev.getY();
            // Found once in the root view by id and then cached.
            if (this.topLayout == null)
                this.topLayout = (RelativeLayout) getRootView().findViewById(R.id.top);
            touched=true;
            // Arms one reset per touch-down, and onOverScrolled clears it.
            pendingReset = true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }


    public void setTopHeight(int topHeight) {
        this.topHeight = topHeight;
    }
}
