/*
 * A horizontally scrolling tab bar built from a RadioGroup of RadioButtons whose IDs equal their
 * indexes, with optional divider views between them and an indicator view that slides to the
 * checked tab. initAttributes picks stretch mode (layoutMode 0: vertical LinearLayout with the
 * indicator below the group) or the other mode (RelativeLayout with the indicator behind the group
 * and dividers turned off). populateTabs builds the buttons, then relayoutTabs sizes them so
 * tabVisibleCount tabs fill the view width; size and layout changes rerun it. Checking a tab
 * animates the indicator, scrolls the bar and notifies the listener.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.duowan.groundhog.mctools.R;

/**
 * 滚动的标签页
 * 
 */
public class ScrollTabpage extends HorizontalScrollView {
  // 参数start...
  private ViewGroup container; // 容器,包含radiogroup
  private RadioGroup radioGroup; // 组件容器
  private View indicator; // 指示器
  private int indicatorOffset = 0; // 指示器偏移量
  /**
   * Indicator fill color, used only when no indicator drawable is set.
   */
  private int indicatorColor;
  /**
   * In stretch mode this is the indicator height; relayoutTabs replaces it with a drawable
   * indicator's own height.
   */
  private int indicatorHeight;
  /**
   * Inset of the indicator from the tab's left edge; relayoutTabs recomputes it to center a
   * drawable indicator.
   */
  private int leftIndicatorMargin;
  private int rightIndicatorMargin;
  /**
   * -1 when the indicator attribute is not a resource, in which case a color is used.
   */
  private int indicatorDrawableRes;
  private int tabVisibleCount; // 默认可见数量
  private int layoutMode; // 默认为0，拉伸模式

  /**
   * Forced off in the non-stretch mode. When on, its width counts in every tab-to-tab step.
   */
  private boolean dividerEnabled;
  private int dividerColor;
  private int dividerWidth;
  private int dividerMarginTop;
  private int dividerMarginBottom;

  private int tabWidth; // 标签项的宽度
  /**
   * Number of labels from the last populateTabs call, dividers excluded.
   */
  private int tabCount;
  private int tabPaddingTop;
  private int tabPaddingRight;
  private int tabPaddingLeft;
  private int tabPaddingBottom;
  /**
   * When positive, it replaces all four paddings.
   */
  private int tabPaddingAll;
  private int tabMarginLeft;
  private int tabMarginRight;
  /**
   * Plain text color, used only when tabTextColorList is null.
   */
  private int tabTextColor;
  private ColorStateList tabTextColorList;
  /**
   * Text size in pixels, applied with COMPLEX_UNIT_PX.
   */
  private float tabTextSizeF;

  // 参数end

  public ScrollTabpage(Context context) {
    super(context);
    initAttributes(context, null);
  }

  public ScrollTabpage(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs);
  }

  public ScrollTabpage(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs);
  }

  /**
   * 
   * 将dp转换为px
   * 
   */
  private int dpToPx(float dp) {
    // Rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
    return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * 
   * 重新布局
   * 
   */
  @SuppressWarnings("deprecation")
  private void relayoutTabs() {
    // Stops here when no tab is visible, which also avoids dividing by zero below.
    if (tabVisibleCount <= 0) {
      return;
    }
    // Example: width 1000, 5 visible, no margins, divider 2: (1000 - 4 × 2) / 5 = 198. With 7
    // tabs, allWidth = 198 × 7 + 2 × 6 = 1398, wider than the view, so the bar scrolls.
    tabWidth = (getWidth() - (tabVisibleCount - 1)
        * (tabMarginLeft + (dividerEnabled ? dividerWidth : 0) + tabMarginRight)) / tabVisibleCount;
    int allWidth = tabWidth * tabCount + (tabMarginLeft + (dividerEnabled ? dividerWidth : 0) + tabMarginRight)
        * (tabCount - 1);
    ViewGroup.LayoutParams llparams = null;

    if (layoutMode == 0) { // 拉伸模式
      llparams = new LinearLayout.LayoutParams(allWidth, LayoutParams.MATCH_PARENT);
      ((LinearLayout.LayoutParams) llparams).weight = 1;
    } else {
      llparams = new RelativeLayout.LayoutParams(allWidth, LayoutParams.MATCH_PARENT);
    }
    radioGroup.setLayoutParams(llparams);
    // layoutMode = 0为拉伸模式
    for (int i = 0; i < radioGroup.getChildCount(); i++) {
      View child = radioGroup.getChildAt(i);
      if (child instanceof RadioButton) { // 标签
        LinearLayout.LayoutParams childParam = new LinearLayout.LayoutParams(tabWidth, LayoutParams.MATCH_PARENT);
        if (i == 0) {
          childParam.leftMargin = 0;
          childParam.rightMargin = tabMarginRight;
        } else if (i == radioGroup.getChildCount() - 1) {
          childParam.leftMargin = tabMarginLeft;
          childParam.rightMargin = 0;
        } else {
          childParam.leftMargin = tabMarginLeft;
          childParam.rightMargin = tabMarginRight;
        }
        child.setLayoutParams(childParam);
      } else { // 分隔线
        LinearLayout.LayoutParams childParam = new LinearLayout.LayoutParams(dividerWidth, LayoutParams.MATCH_PARENT);
        childParam.topMargin = dividerMarginTop;
        childParam.bottomMargin = dividerMarginBottom;
        child.setLayoutParams(childParam);
      }
    }
    // Centers a drawable indicator under the tab, e.g. tabWidth 198 and drawable width 40 give 79
    // px on each side.
    if (indicatorDrawableRes > 0) {
      Drawable drawable = ContextCompat.getDrawable(getContext(), indicatorDrawableRes);
      indicatorHeight = drawable.getIntrinsicHeight();
      leftIndicatorMargin = (tabWidth - drawable.getIntrinsicWidth()) / 2;
      rightIndicatorMargin = (tabWidth - drawable.getIntrinsicWidth()) / 2;
    }

    // In stretch mode the indicator sits below the group with a fixed height; otherwise it fills
    // the height behind the tabs.
    ViewGroup.LayoutParams indicatorLayoutParams;
    if (layoutMode == 0) {
      indicatorLayoutParams = new LinearLayout.LayoutParams(tabWidth - leftIndicatorMargin - rightIndicatorMargin,
          indicatorHeight);
      ((LinearLayout.LayoutParams) indicatorLayoutParams).leftMargin = leftIndicatorMargin;
      ((LinearLayout.LayoutParams) indicatorLayoutParams).rightMargin = rightIndicatorMargin;
    } else {
      indicatorLayoutParams = new RelativeLayout.LayoutParams(tabWidth - leftIndicatorMargin - rightIndicatorMargin,
          LayoutParams.MATCH_PARENT);
      ((RelativeLayout.LayoutParams) indicatorLayoutParams).leftMargin = leftIndicatorMargin;
      ((RelativeLayout.LayoutParams) indicatorLayoutParams).rightMargin = rightIndicatorMargin;
    }
    indicator.setLayoutParams(indicatorLayoutParams);
  }

  /**
   * 
   * 初始化参数
   * 
   */
  private void initAttributes(Context context, AttributeSet attrs) {
    // The attribute branch and the plain branch set the same fields, but some defaults differ,
    // such as the text color.
    if (attrs != null) {
      final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrollTabpage);

      tabVisibleCount = array.getInt(R.styleable.ScrollTabpage_tabpageVisibleCount, 5);
      layoutMode = array.getInt(R.styleable.ScrollTabpage_tabpageLayoutMode, 0);
      // 初始化指示器start...
      indicatorHeight = array.getDimensionPixelSize(R.styleable.ScrollTabpage_tabpageIndicatorHeight, dpToPx(3.0f));
      leftIndicatorMargin = array.getDimensionPixelSize(R.styleable.ScrollTabpage_tabpageIndicatorMarginLeft, dpToPx(8.0f));
      rightIndicatorMargin = array.getDimensionPixelSize(R.styleable.ScrollTabpage_tabpageIndicatorMarginRight, dpToPx(8.0f));
      // When the attribute is a raw color there is no resource ID, so the color is read instead.
      indicatorDrawableRes = array.getResourceId(R.styleable.ScrollTabpage_tabpageIndicator, -1);
      if (indicatorDrawableRes == -1) {
        indicatorColor = array.getColor(R.styleable.ScrollTabpage_tabpageIndicator, Color.parseColor("#80c269"));
      }

      // 结束初始化指示器...
      // 初始化分隔栏start...
      dividerColor = array.getColor(R.styleable.ScrollTabpage_tabpageDividerColor, -1);
      if (dividerColor == -1) {
        dividerColor = array.getResourceId(R.styleable.ScrollTabpage_tabpageDividerColor, -1);
      }
      if (dividerColor == -1) {
        dividerColor = Color.parseColor("#ddc4a2");
      }
      dividerEnabled = array.getBoolean(R.styleable.ScrollTabpage_tabpageDividerEnabled, true);
      dividerWidth = array.getDimensionPixelSize(R.styleable.ScrollTabpage_tabpageDividerWidth, dpToPx(1));
      dividerMarginTop = array.getDimensionPixelSize(R.styleable.ScrollTabpage_tabpageDividerMarginTop, dpToPx(8.0f));
      dividerMarginBottom = array.getDimensionPixelSize(R.styleable.ScrollTabpage_tabpageDividerMarginBottom, dpToPx(8.0f));
      // 结束初始化分隔栏...
      // 初始化文本start...
      tabPaddingAll = array.getDimensionPixelSize(R.styleable.ScrollTabpage_tabpagePadding, 0);
      // A positive all-sides padding wins over the per-side values.
      if (tabPaddingAll > 0) {
        tabPaddingLeft = tabPaddingRight = tabPaddingTop = tabPaddingBottom = tabPaddingAll;
      } else {
        tabPaddingLeft = array.getDimensionPixelSize(R.styleable.ScrollTabpage_tabpagePaddingLeft, 0);
        tabPaddingRight = array.getDimensionPixelSize(R.styleable.ScrollTabpage_tabpagePaddingRight, 0);
        tabPaddingTop = array.getDimensionPixelSize(R.styleable.ScrollTabpage_tabpagePaddingTop, 0);
        tabPaddingBottom = array.getDimensionPixelSize(R.styleable.ScrollTabpage_tabpagePaddingBottom, 0);
      }
      tabMarginLeft = array.getDimensionPixelSize(R.styleable.ScrollTabpage_tabpageMarginLeft, 0);
      tabMarginRight = array.getDimensionPixelSize(R.styleable.ScrollTabpage_tabpageMarginRight, 0);
      // The default is 15 sp converted to pixels to match how populateTabs applies the size.
      tabTextSizeF = array.getDimension(R.styleable.ScrollTabpage_tabpageTextSize,
          TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, getResources().getDisplayMetrics()));
      tabTextColorList = array.getColorStateList(R.styleable.ScrollTabpage_tabpageTextColor);
      // Text color order: a color state list, then a plain color, then a built-in state list that
      // depends on the layout mode.
      if (tabTextColorList == null) {
        tabTextColor = array.getColor(R.styleable.ScrollTabpage_tabpageTextColor, -1);
        if (tabTextColor == -1) {
          tabTextColorList = getResources().getColorStateList(
              layoutMode == 0 ? R.color.tabpage_item_text_color : R.color.tabpage_item_text_color_full);
        }
      }
      // 结束初始化文本...
      array.recycle();
    } else {
      // Created without attributes: the defaults are set directly.
      tabVisibleCount = 5;
      layoutMode = 0;
      // 初始化指示器start...
      indicatorHeight = dpToPx(3.0f);
      leftIndicatorMargin = dpToPx(8.0f);
      rightIndicatorMargin = dpToPx(8.0f);
      indicatorDrawableRes = -1;
      indicatorColor = Color.parseColor("#80c269");
      // 结束初始化指示器...
      // 初始化分隔栏start...
      dividerEnabled = true;
      dividerWidth = dpToPx(1);
      dividerMarginTop = dpToPx(8.0f);
      dividerMarginBottom = dpToPx(8.0f);
      dividerColor = Color.parseColor("#ddc4a2");
      // 结束初始化分隔栏...
      // 初始化文本start...
      tabPaddingAll = 0;
      tabPaddingLeft = 0;
      tabPaddingRight = 0;
      tabPaddingTop = 0;
      tabPaddingBottom = 0;
      tabMarginLeft = 0;
      tabMarginRight = 0;
      tabTextSizeF = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, getResources().getDisplayMetrics());
      tabTextColor = Color.parseColor("#bda58a");
      tabTextColorList = getResources().getColorStateList(R.color.tabpage_item_text_color);
      // 结束初始化文本...
    }
    // 去掉滚动条
    setHorizontalScrollBarEnabled(false);
    // 初始化标签容器开始...
    // layoutMode = 0为拉伸模式
    if (layoutMode == 0) {
      // A vertical layout stacks the indicator under the RadioGroup.
      container = new LinearLayout(context); // 将标签作为父容器
      ((LinearLayout) container).setOrientation(LinearLayout.VERTICAL);
    } else {
      container = new RelativeLayout(context); // 将标签作为父容器
      // Tab-step sums elsewhere include the divider width only while dividerEnabled is true, so
      // this also removes it from them.
      dividerEnabled = false; // 非拉伸模式下不允许分割线
    }
    // The container wraps its content width so it can grow wider than this view and scroll.
    addView(container, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    radioGroup = new RadioGroup(context);
    radioGroup.setOrientation(LinearLayout.HORIZONTAL);
    container.addView(radioGroup, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    // 初始化标签容器结束...

    // 初始化指示器开始...
    indicator = new View(context);
    if (indicatorDrawableRes > 0) {
      indicator.setBackgroundResource(indicatorDrawableRes);
    } else {
      indicator.setBackgroundColor(indicatorColor);
    }
    if (layoutMode == 0) {
      // The 10 dp width is temporary until relayoutTabs sizes the indicator.
      container.addView(indicator, new LinearLayout.LayoutParams(dpToPx(10.0f), indicatorHeight));
    } else {
      // Index 0 plus bringChildToFront draws the indicator behind the tabs.
      container.addView(indicator, 0, new RelativeLayout.LayoutParams(dpToPx(10.0f), indicatorHeight));
      container.bringChildToFront(radioGroup);
    }
    // 初始化指示器结束...
    // 设置RadioGroup表项点击处理事件
    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The checked ID equals the tab index because populateTabs uses the index as the ID.
        moveIndicator(checkedId);
        if (tabListener != null) {
          tabListener.onTabSelected(ScrollTabpage.this, checkedId);
        }
      }
    });
    // 预览模式，布局编辑时候的用的tab项
    if (isInEditMode()) {
      // Sample tabs so the layout editor shows a filled bar.
      setTabs(new String[] { "Tab1", "Tab2", "Tab3", "Tab4", "Tab5" });
    }
  }

  /**
   * 
   * 移动指示器到选中的标签并滚动
   * 
   */
  private void moveIndicator(final int index) {
    // Each tab step is the tab width plus divider and margins, e.g. step 200 and index 3 give 600.
    int target = index * (tabWidth + (dividerEnabled ? dividerWidth : 0) + tabMarginLeft + tabMarginRight);
    if (target < 0) {
      target = 0;
    }

    TranslateAnimation animation = new TranslateAnimation(indicatorOffset, target, 0, 0);

    animation.setInterpolator(new LinearInterpolator());
    animation.setDuration(100);
    // fillAfter keeps the indicator where the animation ends, since its layout position does not
    // change; indicatorOffset records that point as the next animation's start.
    animation.setFillAfter(true);

    indicator.startAnimation(animation);
    indicatorOffset = target;
    // 滚动使选中标签的前一个标签位于最左侧

    int scrollTarget = indicatorOffset - tabWidth
        - (dividerEnabled ? dividerWidth : 0) - tabMarginLeft - tabMarginRight; // 计算出滚动之后的位置
    // Example: target 600 minus one 200 step gives 400, leaving the previous tab at the left edge.
    // The first tab is clamped to 0.
    if (scrollTarget < 0) {
      scrollTarget = 0;
    }
    final int realScrollTarget = scrollTarget;
    // The scroll is posted to the UI queue so it runs after the current layout pass; onLayout also
    // calls this method.
    post(new Runnable() {
      @Override
      public void run() {
        smoothScrollTo(realScrollTarget, 0); // 执行滚动
      }
    });
  }

  /**
   * 
   * 获取标签文本
   * 
   */
  public String getTabText(int index) {
    // The index is looked up as a view ID. It returns null when no tab has that ID or the tab has
    // no text.
    View view = radioGroup.findViewById(index);
    if (view != null && view instanceof RadioButton) {
      if (((RadioButton) view).getText() != null) {
        return ((RadioButton) view).getText().toString();
      }
    }
    return null;
  }

  /**
   * 
   * 设置第index个标签的文本
   * 
   * @param index
   *          索引
   * @param text
   *          文本
   * 
   * 
   */
  public void setTabText(int index, String text) {
    // An index with no matching tab is ignored.
    View view = radioGroup.findViewById(index);
    if (view != null && view instanceof RadioButton) {
      ((RadioButton) view).setText(text);
    }
    return;
  }

  /**
   * 
   * 填充所有标签项
   */
  public void populateTabs(String[] labels, int visibleCount) {
    // Null labels give no tabs. A non-positive visibleCount makes all tabs visible; with no tabs
    // that is 0, and relayoutTabs then returns early.
    tabCount = labels == null ? 0 : labels.length;
    tabVisibleCount = visibleCount > 0 ? visibleCount : tabCount; // 设置可见标签数量
    radioGroup.removeAllViews();
    RadioButton rb;
    for (int i = 0; i < tabCount; i++) {
      rb = new RadioButton(getContext());
      rb.setId(i);
      // The first tab starts out checked.
      rb.setChecked(i == 0 ? true : false);
      // A transparent button drawable hides the radio circle so only the text shows.
      rb.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
      rb.setPadding(tabPaddingLeft, tabPaddingTop, tabPaddingRight, tabPaddingBottom);
      rb.setGravity(Gravity.CENTER);
      rb.setText(labels[i]);
      rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSizeF);
      rb.setSingleLine();
      if (tabTextColorList != null) {
        rb.setTextColor(tabTextColorList);
      } else {
        rb.setTextColor(tabTextColor);
      }
      radioGroup.addView(rb);
      // A divider goes after every tab except the last.
      if (dividerEnabled && i < tabCount - 1) {
        LinearLayout.LayoutParams childParam = new LinearLayout.LayoutParams(dividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        childParam.topMargin = dividerMarginTop;
        childParam.bottomMargin = dividerMarginBottom;
        View line = new View(getContext());
        line.setBackgroundColor(dividerColor);
        radioGroup.addView(line, childParam);
      }
    }
    relayoutTabs();
  }

  /**
   * 
   * 获取当前应用索引
   * 
   */
  public int getCurrentItemIndex() {
    // Equals the tab index, or -1 when nothing is checked.
    return radioGroup.getCheckedRadioButtonId();
  }

  /**
   * 
   * 获取合计总数
   * 
   */
  public int getTabCount() {
    return tabCount;
  }

  /**
   * 获取可见的数量
   * 
   */
  public int getTabVisibleCount() {
    return tabVisibleCount;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // Only on an actual change: the tabs are resized and the indicator is moved back onto the
    // checked tab.
    if (changed) {
      relayoutTabs();
      int index = getCurrentItemIndex();
      if (index >= 0)
        moveIndicator(index);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Tabs are recomputed for the new width before the parent handles the size change.
    relayoutTabs();
    super.onSizeChanged(w, h, oldw, oldh);
  }

  /**
   * 
   * 设置当前的索引
   * 
   */
  public void setCurrentItemIndex(int index) {
    View view = radioGroup.findViewById(index);
    if (view != null && view instanceof RadioButton) {
      // The click checks the button, which runs the group listener: the indicator moves and the
      // tab listener is called. An already checked tab does not fire again.
      view.performClick();
    }
  }

  /**
   * 
   * 标签监听器
   * 
   *
   */
  public interface OnTabSelectedListener {
    /**
     * 
     * 标签选择监听器
     * 
     * @param scrollTabpage
     *          滚动标签栏目
     * @param index
     *          索引
     */
    void onTabSelected(ScrollTabpage scrollTabpage, int index);
  }

  // 标签监听器
  private OnTabSelectedListener tabListener;

  /**
   * 
   * 设置标签监听器
   * 
   */
  public void setOnSelectedListener(OnTabSelectedListener listener) {
    this.tabListener = listener;
  }

  /**
   * 
   * 设置可见的标签数
   * 
   */
  public void setTabVisibleCount(int count) {
    // Non-positive means all tabs. This only redraws; tab widths change at the next relayoutTabs,
    // run by populateTabs or by a size or layout change.
    tabVisibleCount = count > 0 ? count : tabCount;
    invalidate();
  }

  /**
   * 
   * 设置标签项
   * 
   */
  public void setTabs(String[] labels) {
    // Keeps the current visible count.
    populateTabs(labels, tabVisibleCount);
  }
}
