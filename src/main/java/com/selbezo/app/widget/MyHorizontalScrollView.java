/*
 * Builds a horizontally scrollable bar of radio-button tabs with a sliding cursor underneath,
 * optionally bound to a ViewPager. init reads styling from XML attributes or fixed defaults and
 * builds a RelativeLayout holding the RadioGroup, an optional bottom divider and the cursor. setup
 * stores titles, count and callbacks, then calls refresh, which computes one tab width, sizes the
 * cursor and adds the tabs. Checking a tab records old and new index, animates the cursor, scrolls
 * the bar, and either invokes the select callback or switches the pager. READW_setItemWidth must
 * precede setup, because only refresh reads it.
 */
package com.selbezo.app.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.HeadLineNewsTabs;
import com.selbezo.util.Callback;

import java.util.List;

/**
 * 带指示器的tab
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

    private RelativeLayout container;
    private RadioGroup tabGroup;

    private View dividerView;
    private View cursorView;

    /**
     * Pixel width given to every tab and to the text cursor; it is also the step for cursor
     * offsets and scroll targets.
     */
    private int itemWidth;
    private int cursorMargin;
    /**
     * Scroll position one tab left of the selected tab, set by moveCursor and used by
     * scrollRunnable.
     */
    private int scrollTarget;
    private int indicatorWidth;

    /**
     * X translation where the cursor currently sits, so the next animation starts where the last
     * one ended.
     */
    private int cursorOffset = 0;
    private int cursorHeight;
    private int indicatorHeight;
    private int separatorWidth;
    private int separatorHeight;
    private int separatorRes;
    private int cursorBackgroundRes;
    private int indicatorColor;
    private int dividerColor;

    private int currentIndex = 0;
    /**
     * Index selected before the latest change; scrollRunnable compares it with currentIndex to
     * tell the direction of movement.
     */
    private int lastIndex;
    private int tabCount;
    private int screenWidth;
    private int tabBackground;
    private int tabBarHeight;
    private int tabBackgroundColor;

    private Drawable separatorDrawable;
    private ViewPager viewPager;
    private LayoutInflater inflater;
    private Context context;
    private Callback tabSelectListener;
    private List<HeadLineNewsTabs> tabs;
    private ColorStateList tabTextColors;

    /**
     * Setup the tabs bound to a ViewPager
     */
    public void setup(Activity activity, int tabNum, String[] tabTitle, ViewPager pager) {

        // Delegates through the five-argument overload, so the entity list and select callback are
        // null and tab clicks drive the pager.
        this.setup(activity, tabNum, tabTitle, pager, null);
    }

    /**
     * Setup the tab select listener
     * 
     * @param tabSelectListener 选择tab后的回调
     */
    public void setup(Activity activity, int tabNum, String[] tabTitle, List<HeadLineNewsTabs> tabsItems,
            ViewPager pager, Callback tabSelectListener) {

        // Fields are assigned before refresh because refresh reads tabCount, titles and tabs, and
        // the change listener it installs reads the callback and pager.
        this.context = activity;
        this.inflater = LayoutInflater.from(context);
        this.titles = tabTitle;
        this.tabCount = tabNum;
        this.viewPager = pager;
        this.tabSelectListener = tabSelectListener;
        this.tabs = tabsItems;
        refresh();
    }

    /**
     * Setup the tab select listener
     * 
     * @param tabSelectListener 选择tab后的回调
     * @param margins 计算tab宽度时从屏幕宽度中减去的dp值
     */
    public void setup(Activity activity, int tabNum, String[] tabTitle, List<HeadLineNewsTabs> tabsItems,
            ViewPager pager, Callback tabSelectListener, int margins) {

        this.context = activity;
        this.inflater = LayoutInflater.from(context);
        this.titles = tabTitle;
        this.tabCount = tabNum;
        this.viewPager = pager;
        this.tabSelectListener = tabSelectListener;
        this.tabs = tabsItems;
        // Margin in dp subtracted from the screen width before it is divided among the tabs; the
        // other overloads leave it at 0.
        this.edgePadding = margins;
        refresh();
    }

    /**
     * Setup the tab select listener
     * 
     * @param tabSelectListener 选择tab后的回调
     */
    public void setup(Activity activity, int tabNum, String[] tabTitle, ViewPager pager, Callback tabSelectListener) {

        this.setup(activity, tabNum, tabTitle, null, pager, tabSelectListener);
    }

    /**
     * Dp to px
     * 
     * @param dp
     * @return px
     */
    public int dpToPx(float dp) {
        // Adds 0.5 before truncating to round to the nearest pixel, e.g. 0.5dp at density 3 gives
        // 1.5 + 0.5 = 2; it reads the context field, so that field must already be set.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Constructor
     * 
     * @param context
     */
    public MyHorizontalScrollView(Context context) {
        super(context);
        init(context, null);
    }

    private String[] titles;

    /**
     * Constructor
     * 
     * @param context
     * @param attrs
     */
    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Constructor
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private int edgePadding = 0;

    /**
     * 读取属性并创建tab容器、分割线和游标
     * 
     * @param context
     * @param attrs
     */
    public void init(Context context, AttributeSet attrs) {
        // Assigned before any dpToPx call below, since dpToPx reads this field.
        this.context = context;
        // Screen width in pixels is the basis for the default tab width and divider width.
        this.screenWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getWidth();
        // With XML attributes each value falls back to a default when unset; without them fixed
        // defaults are used and both resource ids are -1, which rules out the image cursor and the
        // separator.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyHorizontalScrollView);
            this.cursorBackgroundRes = a.getResourceId(R.styleable.MyHorizontalScrollView_hsvCursorBackground, -1);

            this.separatorRes = a.getResourceId(R.styleable.MyHorizontalScrollView_hsvSeparator, -1);

            this.tabBackground = a.getColor(R.styleable.MyHorizontalScrollView_hsvTabBackground, Color
                    .parseColor("#F2F2F2"));
            this.indicatorColor = a.getColor(R.styleable.MyHorizontalScrollView_hsvIndicatorColor, getResources()
                    .getColor(R.color.green));
            this.dividerColor = a.getColor(R.styleable.MyHorizontalScrollView_hsvDividerColor, 0xFFFFFFFF);
            this.indicatorWidth = (int) a
                    .getDimension(7, this.screenWidth);
            this.indicatorHeight = (int) a.getDimension(R.styleable.MyHorizontalScrollView_hsvIndicatorHeight,
                    dpToPx(0.5f));
            this.separatorHeight = (int) a.getDimension(R.styleable.MyHorizontalScrollView_hsvSeparatorHeight,
                    dpToPx(25f));
            this.separatorWidth = (int) a.getDimension(R.styleable.MyHorizontalScrollView_hsvSeparatorWidth,
                    dpToPx(0.5f));
            this.tabBarHeight = (int) a.getDimension(R.styleable.MyHorizontalScrollView_hsvTabBarHeight, dpToPx(38f));
            this.tabBackgroundColor = a.getColor(R.styleable.MyHorizontalScrollView_hsvTabBackgroundColor,
                    getResources().getColor(R.color.commend_text));
            this.tabTextColors = a.getColorStateList(R.styleable.MyHorizontalScrollView_hsvTabTextColors);
            if (tabTextColors == null) {
                this.tabTextColors = getResources().getColorStateList(R.color.checkbox_horizotal_color);
            }

            a.recycle();
        } else {
            this.cursorBackgroundRes = -1;
            this.separatorRes = -1;
            this.tabBackground = getResources().getColor(R.color.white);
            this.indicatorColor = Color.parseColor("#80C26A");
            this.dividerColor = Color.parseColor("#eee0c9");
            this.tabTextColors = getResources().getColorStateList(R.color.checkbox_horizotal_color);
            this.indicatorWidth = this.screenWidth;
            this.indicatorHeight = dpToPx(0.5f);
            this.separatorHeight = dpToPx(25f);
            this.separatorWidth = dpToPx(0.5f);
            this.tabBarHeight = dpToPx(38f);
        }

        // Bar height comes from tabBarHeight; these params are replaced further down when
        // tabBackground is not -1.
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, this.tabBarHeight);
        container = new RelativeLayout(this.context);

        // add tabGroup
        tabGroup = new RadioGroup(this.context);
        tabGroup.setBackgroundColor(this.tabBackgroundColor);
        tabGroup.setOrientation(LinearLayout.HORIZONTAL);
        tabGroup.setLayoutParams(containerParams);
        container.addView(tabGroup);

        addView(container);

        // The divider is a thin bar centred along the bottom edge of the container, indicatorWidth
        // wide and indicatorHeight tall.
        if (this.dividerColor != -1) {
            dividerView = new View(this.context);
            dividerView.setBackgroundColor(this.dividerColor);
            
            RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(
                    this.indicatorWidth, this.indicatorHeight);
            dividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            dividerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            dividerView.setLayoutParams(dividerParams);
            container.addView(dividerView);
        }

        // An image cursor is preferred when a background resource was given; otherwise a coloured
        // TextView 3dp tall is used.
        if (this.cursorView == null) {
            // relative param
            RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_HORIZONTAL);
            // add cursor
            if (this.cursorBackgroundRes != -1) {
                this.cursorView = new ImageView(this.context);
                this.cursorView.setBackgroundResource(this.cursorBackgroundRes);
                ((ImageView) this.cursorView).setScaleType(ImageView.ScaleType.CENTER);
                this.cursorView.setLayoutParams(indicatorParams);
            } else if (this.indicatorColor != -1) {
                cursorHeight = dpToPx(3f);
                this.cursorView = new TextView(this.context);
                this.cursorView.setBackgroundColor(this.indicatorColor);
                this.cursorView.setLayoutParams(indicatorParams);
            }
            container.addView(this.cursorView);
        }

        // add separator
        try {
            // Bounds are set here because addTab attaches the drawable with setCompoundDrawables,
            // which draws it only within its bounds.
            if (this.separatorRes != -1) {
                separatorDrawable = getResources().getDrawable(this.separatorRes);
                if (separatorDrawable != null) {
                    separatorDrawable.setBounds(0, 0, this.separatorWidth, this.separatorHeight);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Replaces the earlier params with full-size ones and repaints the group with
        // tabBackground, overriding the tabBackgroundColor applied above.
        if (this.tabBackground != -1) {
            tabGroup.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            tabGroup.setBackgroundColor(tabBackground);
        }
    }

    /**
     * Fixed tab width in pixels; when positive, refresh uses it instead of the screen-based width
     * and moveCursor scrolls with READW_ensureVisible instead of scrollRunnable.
     */
    private int READW_itemWidth = 0;

    public void READW_setItemWidth(int width) {

        this.READW_itemWidth = width;
    }

    private void READW_ensureVisible(int index) {

        try {

            // Returns without scrolling unless both widths are positive and the index is
            // non-negative; any Throwable in this method is swallowed.
            if (this.READW_itemWidth <= 0) {
                return;
            }

            if (this.itemWidth <= 0) {
                return;
            }

            if (index < 0) {
                return;
            }

            // Before the first layout the width is 0, so the screen width is used as the visible
            // span.
            int scrollViewWidth = this.getWidth();
            if (scrollViewWidth <= 0) {
                scrollViewWidth = this.screenWidth;
            }

            int targetX = index * this.itemWidth;
            int currentLeft = this.getScrollX();

            // Scrolls only as far as needed, e.g. itemWidth 200, visible width 720, scrollX 0 and
            // index 4 give targetX 800, and 800 + 200 > 720 scrolls to 280; a tab left of scrollX
            // is aligned to the left edge.
            if (targetX < currentLeft) {
                this.smoothScrollTo(targetX, 0);
            } else if ((targetX + this.itemWidth) > (currentLeft + scrollViewWidth)) {
                this.smoothScrollTo(targetX + this.itemWidth - scrollViewWidth, 0);
            }
        } catch (Throwable t) {

        }
    }

    private void refresh() {

        // Example: screen 1080px, edgePadding 20dp at density 3 (60px) and 4 tabs give (1080 - 60)
        // / 4 = 255px; on this path tabCount must be non-zero or the division throws.
        this.itemWidth = READW_itemWidth > 0 ? READW_itemWidth : (this.screenWidth - dpToPx((float) edgePadding))
                / tabCount;
        // The cursor is sized before tabs are added, so both use the same itemWidth.
        layoutCursor();
        addTabs();
        // add selected listener
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Ids equal tab indices (see addTab), so the id doubles as the position; a cleared
                // check reports -1, which has no child and is ignored.
                if (tabGroup.getChildAt(checkedId) == null) {
                    return;
                }
                lastIndex = currentIndex;
                currentIndex = checkedId;

                moveCursor(checkedId);
                // With a callback the pager is not switched here; the callback receives the index
                // as a string instead.
                if (tabSelectListener != null) {
                    tabSelectListener.invoke("" + currentIndex);
                } else {
                    viewPager.setCurrentItem(currentIndex);
                }
            }
        });
    }

    private void layoutCursor() { // 底部游标
        if (cursorView instanceof ImageView) {
            // Left margin is half of itemWidth minus the image's measured width, centring the
            // image under the first tab.
            cursorMargin = (itemWidth - cursorView.getMeasuredWidth()) / 2;
            RelativeLayout.LayoutParams cursorParams = (RelativeLayout.LayoutParams) cursorView.getLayoutParams();
            cursorParams.leftMargin = cursorMargin;
            cursorView.setLayoutParams(cursorParams);
        } else {
            // A text cursor spans the whole tab width, so no margin is needed; cursorHeight was
            // set to 3dp when this cursor was created.
            cursorMargin = 0;
            ViewGroup.LayoutParams params = cursorView.getLayoutParams();
            params.width = itemWidth;
            if (cursorHeight > -1) {
                params.height = cursorHeight;
            }
            cursorView.setLayoutParams(params);
        }
    }

    private void addTabs() {
        // Entity titles take priority over the plain title array; the count passed on lets addTab
        // leave the separator off the last tab.
        if (tabs != null && tabs.size() > 0) {
            for (int i = 0; i < tabs.size(); i++) {
                addTab(i, tabs.get(i).getTitle(), tabs.size());
            }
        } else if (titles != null) {
            for (int i = 0; i < titles.length; i++) {
                addTab(i, titles[i], titles.length);
            }
        }
    }

    public void setTabTitle(int tabPosition, String title) {

        if (tabGroup == null || tabGroup.getChildCount() <= 0) {
            return;
        }
        RadioButton tab = (RadioButton) tabGroup.getChildAt(tabPosition);
        tab.setText(title);
    }

    /**
     * 给切换bar加item选项
     * 
     * @param index
     *            下标
     * @param title
     *            标题
     * @param count
     *            tab总数
     */
    public void addTab(int index, String title, int count) {

        RadioButton tab = new RadioButton(context);
        tab.setTextColor(this.tabTextColors);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(14);
        tab.setBackgroundColor(tabBackground);
        tab.setButtonDrawable(android.R.color.transparent);
        tab.setCompoundDrawables(null, null, null, null);
        // Only the first tab starts checked, matching currentIndex 0; refresh attaches the change
        // listener after all tabs exist, so this check fires no callback.
        tab.setChecked(index == 0);
        tab.setText(title);
        // The id equals the index, which the change listener uses as the tab position.
        tab.setId(index);
        
        FrameLayout.LayoutParams tabParam = new FrameLayout.LayoutParams(itemWidth, FrameLayout.LayoutParams.MATCH_PARENT);
        tab.setLayoutParams(tabParam);

        // Example: with 4 tabs, tabs 0 to 2 get the separator on their right and 5dp vertical
        // padding, while the last tab gets neither.
        if (separatorDrawable != null && index < count - 1) {
            tab.setPadding(0, dpToPx(5f), 0, dpToPx(5f));
            tab.setCompoundDrawables(null, null, separatorDrawable, null);
        } else {
            tab.setPadding(0, 0, 0, 0);
        }

        tabGroup.addView(tab);
    }

    /**
     * add the red point to the tab
     * 
     * @param position
     */
    public void setRedPointItem(int position) {

        if (tabGroup == null || tabGroup.getChildAt(position) == null) {
            return;
        }
        RadioButton tab = (RadioButton) tabGroup.getChildAt(position);
        // Replaces any right-hand drawable, including a separator, with an 8dp dot whose negative
        // top bound shifts it upward.
        Drawable rightRedPointDrawable = this.getResources().getDrawable(R.drawable.message_red);
        rightRedPointDrawable.setBounds(0, -dpToPx(3f), dpToPx(8f), dpToPx(5f));
        tab.setPadding(dpToPx(40f), 0, dpToPx(40f), 0);
        tab.setCompoundDrawables(null, null, rightRedPointDrawable, null);
    }

    /**
     * clear the red point
     * 
     * @param position
     */
    public void clearRedPoint(int position) {

        if (tabGroup == null || tabGroup.getChildAt(position) == null) {
            return;
        }
        RadioButton tab = (RadioButton) tabGroup.getChildAt(position);
        // Removes every compound drawable, so a separator set by addTab goes as well.
        tab.setCompoundDrawables(null, null, null, null);

    }

    public int getCurrentIndex() {

        return this.currentIndex;
    }

    // request to move the cursor to specify position
    public void setCurrentItem(int currentIndex) {

        // performClick runs before currentIndex is assigned, so the change listener records the
        // previous index as lastIndex.
        if (this.currentIndex != currentIndex) {
            // When no tab exists at that index, currentIndex is still updated but the cursor and
            // pager stay where they are.
            if (tabGroup.getChildAt(currentIndex) != null) {
                ((RadioButton) tabGroup.getChildAt(currentIndex)).performClick();
            }
            this.currentIndex = currentIndex;
        }
    }

    // move cursor to the item position
    public void moveCursor(final int position) {

        // Animates over 100ms from the previous offset to this tab's left edge; fillAfter keeps
        // the cursor drawn there, since the animation does not move the view's layout position.
        TranslateAnimation animation = new TranslateAnimation(cursorOffset, itemWidth * position, 0, 0);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(100);
        animation.setFillAfter(true);
        cursorView.startAnimation(animation);
        cursorOffset = itemWidth * position;
        // Example: itemWidth 200 and position 3 give cursorOffset 600 and scrollTarget 400,
        // leaving one tab visible to the left of the selection.
        scrollTarget = cursorOffset - itemWidth;

        // scroll the horizontal scrollView to show the selected tab
        if (READW_itemWidth > 0) {
            this.READW_ensureVisible(position);
        } else {
            // Posted so the scroll runs after the current message, once the click handling has
            // finished.
            this.post(scrollRunnable);
        }
    }

    private Runnable scrollRunnable = new Runnable() {

        @Override
        public void run() {

            // With fewer than 5 tabs the bar never scrolls. Moving right scrolls once the
            // selection is index 2 or later; otherwise it scrolls when the selection is at least
            // index 1 and two or more tabs remain from it to the end.
            if (tabCount < 5) {
                return;
            }
            if (lastIndex < currentIndex) {
                if (currentIndex >= 2) {
                    MyHorizontalScrollView.this.smoothScrollTo(scrollTarget, 0);
                }
            } else if (tabCount - currentIndex >= 2 && currentIndex - 1 >= 0) {
                MyHorizontalScrollView.this.smoothScrollTo(scrollTarget, 0);
            }
        }

    };
}
