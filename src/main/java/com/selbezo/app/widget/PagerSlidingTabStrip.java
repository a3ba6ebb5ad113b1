/*
 * Keeps a scrollable row of tabs in step with a ViewPager. setViewPager installs a PageListener on
 * the pager and builds one TextView tab per page through notifyDataSetChanged, and the pager must
 * already have an adapter. As the pager scrolls, PageListener stores the page and fraction,
 * scrolls the row so the tab follows, and redraws; onDraw then places the indicator between that
 * tab and the next. Selecting a page recolors the tab text and notifies both listeners set on this
 * strip.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager (titled by the adapter's getPageTitle): tapping a tab
 * turns the pager to it, and an indicator under the tabs follows the pager as it scrolls.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Told of each page change (tab tap or swipe) with the new position.
     */
    public interface OnTabPageChangeListener {
        /**
         * The strip does not read the returned value.
         */
        boolean onTabPageChanged(int position);
    }

    /**
     * Sole child of the scroll view; tab i is its child i, which onDraw and scrollToChild rely on.
     */
    private final LinearLayout tabsContainer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    /**
     * Receives every pager callback after the strip's own handling, since setViewPager takes the
     * pager's listener slot.
     */
    private ViewPager.OnPageChangeListener delegatePageListener;
    private OnTabPageChangeListener tabPageChangeListener;
    private int tabCount;
    /**
     * Page the pager is scrolled from, with currentPositionOffset as the fraction (0 to 1) toward
     * the next page; both are written by onPageScrolled and read by onDraw.
     */
    private int currentPosition;
    private float currentPositionOffset;
    /**
     * Page whose tab uses selectedTextColor; during a swipe this can differ from currentPosition.
     */
    private int selectedPosition;
    /**
     * Read only when tabs are built, so changing it needs a rebuild.
     */
    private boolean shouldExpand;
    private int indicatorColor = 0xFF666666;
    private int underlineColor = 0x1A000000;
    private int dividerColor = 0x1A000000;
    /**
     * Set in the constructor from dp; the setters take raw pixels.
     */
    private int indicatorHeight;
    private int underlineHeight;
    private int dividerWidth = 1;
    private int tabPadding;
    private int textSize;
    private int textColor = 0xFF666666;
    private int selectedTextColor = 0xFF666666;
    private int tabBackgroundColor = Color.TRANSPARENT;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // fillViewport stretches the tab row to at least the strip's width so expanded tabs can
        // fill it; setWillNotDraw(false) lets onDraw run for this ViewGroup.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);
        indicatorHeight = dp(8);
        underlineHeight = dp(2);
        tabPadding = dp(24);
        // Kept in pixels and applied with COMPLEX_UNIT_PX in updateTabStyles.
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Throws before any listener or tab is set up, though the pager field has already been
        // assigned.
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // Replaces any listener set on the pager directly; callers pass theirs to this strip's
        // setOnPageChangeListener instead.
        pager.setOnPageChangeListener(new PageListener());
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        tabCount = pager.getAdapter().getCount();
        for (int i = 0; i < tabCount; i++) {
            // String.valueOf turns a null title into the text "null".
            addTab(i, String.valueOf(pager.getAdapter().getPageTitle(i)));
        }
        // Both positions restart at the pager's current page so the indicator and highlight match
        // it.
        currentPosition = selectedPosition = pager.getCurrentItem();
        updateTabStyles();
    }

    private void addTab(final int position, String title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the pager moves here; the highlight and indicator follow from the
                // PageListener callbacks.
                pager.setCurrentItem(position);
            }
        });
        tab.setPadding(tabPadding, 0, tabPadding, 0);
        // Width 0 with weight 1 splits the row evenly among tabs.
        tabsContainer.addView(tab, position, shouldExpand
                ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabCount; i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setBackgroundColor(tabBackgroundColor);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tab.setTextColor(i == selectedPosition ? selectedTextColor : textColor);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no tabs there is no child to anchor the indicator to.
        if (isInEditMode() || tabCount == 0) {
            return;
        }
        int height = getHeight();
        View currentTab = tabsContainer.getChildAt(currentPosition);
        float left = currentTab.getLeft();
        float right = currentTab.getRight();
        // Between two pages the indicator slides from one tab towards the next.
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            // Example: offset 0.25 between tabs starting at 0 and 100 gives left 0.25 * 100 + 0.75
            // * 0 = 25.
            left = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * left;
            right = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * right;
        }
        paint.setColor(underlineColor);
        // The underline spans the full row width, and the indicator is drawn after it so it lies
        // on top.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
        paint.setColor(indicatorColor);
        canvas.drawRect(left, height - indicatorHeight, right, height, paint);
        paint.setColor(dividerColor);
        paint.setStrokeWidth(dividerWidth);
        for (int i = 0; i < tabCount - 1; i++) {
            View tab = tabsContainer.getChildAt(i);
            // A divider sits at the right edge of each tab but the last, over the middle half of
            // the height.
            canvas.drawLine(tab.getRight(), height / 4f, tab.getRight(), height * 3 / 4f, paint);
        }
    }

    private void scrollToChild(int position, int offset) {
        if (tabCount == 0) {
            return;
        }
        // HorizontalScrollView clamps the scroll value to its range, so the last tabs cannot
        // scroll past the end.
        scrollTo(tabsContainer.getChildAt(position).getLeft() + offset, 0);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentPositionOffset = positionOffset;
            // The scroll offset is the page fraction times the tab's width: 0.5 across a 200 px
            // tab scrolls 100 px past its left edge.
            scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // When the swipe settles, the row snaps to the current tab's left edge with no
                // leftover offset.
                scrollToChild(pager.getCurrentItem(), 0);
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The highlight moves only on selection, while scrolling alone moves just the
            // indicator.
            selectedPosition = position;
            updateTabStyles();
            if (tabPageChangeListener != null) {
                tabPageChangeListener.onTabPageChanged(position);
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    public void setOnTabPageChangeListener(OnTabPageChangeListener listener) {
        this.tabPageChangeListener = listener;
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        if (pager != null) {
            // Rebuilds the tabs so the new width rule applies; before setViewPager the value is
            // only stored.
            notifyDataSetChanged();
        }
    }

    public void setIndicatorColor(int color) {
        this.indicatorColor = color;
        invalidate();
    }

    public void setIndicatorColorResource(int resId) {
        // Uses the one-argument getColor, which resolves the color without a theme.
        setIndicatorColor(getResources().getColor(resId));
    }

    public void setUnderlineColor(int color) {
        this.underlineColor = color;
        invalidate();
    }

    public void setUnderlineColorResource(int resId) {
        setUnderlineColor(getResources().getColor(resId));
    }

    public void setDividerColor(int color) {
        this.dividerColor = color;
        invalidate();
    }

    public void setDividerColorResource(int resId) {
        setDividerColor(getResources().getColor(resId));
    }

    public void setIndicatorHeight(int px) {
        this.indicatorHeight = px;
        invalidate();
    }

    public void setUnderlineHeight(int px) {
        this.underlineHeight = px;
        invalidate();
    }

    public void setTextSize(int px) {
        this.textSize = px;
        updateTabStyles();
    }

    public void setTextColor(int color) {
        this.textColor = color;
        updateTabStyles();
    }

    public void setSelectedTextColor(int color) {
        this.selectedTextColor = color;
        updateTabStyles();
    }

    public void setTabBackground(int color) {
        this.tabBackgroundColor = color;
        updateTabStyles();
    }
}
