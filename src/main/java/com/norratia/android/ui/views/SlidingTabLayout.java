/*
 * Builds a row of equal-width text tabs from a ViewPager adapter's page titles and keeps the
 * highlighted tab in step with the pager. setViewPager detaches its listeners from any earlier
 * pager, rebuilds the tabs and registers a page listener that calls select on each page change; a
 * hider given through setTabStripHider goes on the same pager. The text size is applied only while
 * tabs are built, so setTabItemTextSize must come before setViewPager.
 */
package com.norratia.android.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.media.util.MediaUtils;

/**
 * The tab strip over a pager: one tab per page title. Tapping a tab shows its page and tells the
 * OnTabSelectedListener (also when it is the page already shown).
 */
public class SlidingTabLayout extends HorizontalScrollView {
    public interface OnTabSelectedListener {
        void onTabSelected(int position);
    }

    /**
     * Holds the tabs; fill viewport lets their weights stretch them across the whole width when
     * they fit.
     */
    private final LinearLayout strip;
    private ViewPager viewPager;
    private OnTabSelectedListener listener;
    /**
     * In pixels; 0 keeps TextView's default size.
     */
    private int textSize;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new LinearLayout(context);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    public void setTabItemTextSize(int px) {
        textSize = px;
    }

    /** Pager moves go to the hider too, so the strip slides back in when the page changes. */
    public void setTabStripHider(ViewPager.OnPageChangeListener hider) {
        // Without a pager the hider is only stored, and setViewPager registers it later.
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(hider);
        }
        this.hider = hider;
    }

    private ViewPager.OnPageChangeListener hider;
    private ViewPager.OnPageChangeListener pageListener;

    public void setViewPager(ViewPager pager) {
        // Both listeners leave the old pager, so it no longer moves this strip's selection.
        if (viewPager != null) {
            if (pageListener != null) {
                viewPager.removeOnPageChangeListener(pageListener);
            }
            if (hider != null) {
                viewPager.removeOnPageChangeListener(hider);
            }
        }
        viewPager = pager;
        // The tabs are cleared before the early return, so a null pager or adapter leaves an empty
        // strip.
        strip.removeAllViews();
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied into a final so each click handler keeps its own page.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            if (textSize > 0) {
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            int pad = MediaUtils.dpToPx(12, getContext());
            tab.setPadding(pad, 0, pad, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The listener hears of the tap before the page changes, even when that
                        // page is already shown.
                        listener.onTabSelected(position);
                    }
                    viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the strip.
            strip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        pageListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        };
        pager.addOnPageChangeListener(pageListener);
        if (hider != null) {
            pager.addOnPageChangeListener(hider);
        }
        // Marks the current page at once, since onPageSelected fires only on later changes.
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).setSelected(i == position);
            // Unselected tabs are dimmed to 60% opacity; a position outside the tabs leaves all of
            // them dimmed.
            strip.getChildAt(i).setAlpha(i == position ? 1f : 0.6f);
        }
    }
}
