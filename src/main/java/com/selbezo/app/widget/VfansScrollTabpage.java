/*
 * A horizontally scrolling tab strip. A vertical container holds a RadioGroup of equal-width tab
 * buttons with a thin indicator bar beneath it. setTabs creates one RadioButton per title and uses
 * its index as the button id, and updateLayout sizes the tabs so that visibleCount of them fit the
 * view width. Checking a button by a tap or by setCurrentItemInex animates the indicator to that
 * tab, scrolls so the tab before it stays visible, and notifies the OnTabSelectedListener. Sizes
 * are recomputed on changed layouts and on resizes, so tabs set before measurement get sized
 * later.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.duowan.groundhog.mctools.R;

public class VfansScrollTabpage extends HorizontalScrollView {

	/**
	 * The number of tabs that fit across the view width; setTabs caps it at the tab count.
	 */
	private int visibleCount = 5;

	/**
	 * The indicator's current x translation in pixels, which is the start point of the next
	 * animation.
	 */
	private int scrollOffset = 0;

	private LinearLayout tabContainer;

	private RadioGroup radioGroup;

	private View indicator;

	private int tabCount;

	private OnTabSelectedListener tabListener;

	private int tabWidth;

	/**
	 * The pixel gap between adjacent tabs used in every width and offset calculation.
	 */
	private int tabGap;

	private int verticalMargin;

	private int indicatorMargin;

	public interface OnTabSelectedListener {
		public void onTabSelected(VfansScrollTabpage tabScroll, int tabIndex);
	}

	public VfansScrollTabpage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public VfansScrollTabpage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VfansScrollTabpage(Context context) {
		super(context);
		init(context);
	}

	private int dpToPx(float dp) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		return (int) (dp * dm.density + 0.5f);
	}

	private void updateLayout() {
		// For example, width 1080, visibleCount 5 and tabGap 3 give (1080 - 12) / 5 = 213 px per
		// tab.
		tabWidth = (getWidth() - (visibleCount - 1) * tabGap) / visibleCount;
		// The group spans all tabs and gaps, so with more tabs than visibleCount it is wider than
		// the view and scrolls. For example, 8 tabs of 213 px with a 3 px gap give 1725 px.
		LinearLayout.LayoutParams radioGroupLP = new LinearLayout.LayoutParams(tabWidth * tabCount + tabGap * (tabCount - 1),
				LayoutParams.MATCH_PARENT);
		radioGroupLP.weight = 1f;
		radioGroup.setLayoutParams(radioGroupLP);

		LinearLayout.LayoutParams radioButtonLP = new LinearLayout.LayoutParams(tabWidth, LayoutParams.MATCH_PARENT);

		LinearLayout.LayoutParams marginLP = new LinearLayout.LayoutParams(tabGap, LayoutParams.MATCH_PARENT);
		marginLP.topMargin = verticalMargin;
		marginLP.bottomMargin = verticalMargin;

		// RadioButtons get the tab width, and any other child gets the gap width plus the vertical
		// margins.
		for (int i = 0; i < radioGroup.getChildCount(); i++) {
			View v = radioGroup.getChildAt(i);
			if (v instanceof RadioButton) {
				v.setLayoutParams(radioButtonLP);
			} else {
				v.setLayoutParams(marginLP);
			}
		}

		// The indicator is one tab wide minus its side margins and 3dp tall; its horizontal
		// position comes only from the translate animation.
		LinearLayout.LayoutParams indicatorLP = new LinearLayout.LayoutParams(tabWidth - indicatorMargin * 2, dpToPx(3f));
		indicatorLP.leftMargin = indicatorMargin;
		indicatorLP.rightMargin = indicatorMargin;
		indicatorLP.bottomMargin = dpToPx(3.5f);
		indicator.setLayoutParams(indicatorLP);
	}

	private void scrollToTab(int tabIndex) {
		// Animates from the last offset to the target tab's left edge, and fillAfter keeps the bar
		// there after the 100 ms run.
		TranslateAnimation animation = new TranslateAnimation(scrollOffset, (tabWidth + tabGap) * tabIndex, 0, 0);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(100);
		animation.setFillAfter(true);
		indicator.startAnimation(animation);
		scrollOffset = (tabWidth + tabGap) * tabIndex;

		// Scrolls to one tab left of the selected tab, clamped at 0. For example, tab 3 with 213
		// px tabs and a 3 px gap gives 648 - 216 = 432.
		int x = scrollOffset - tabWidth - tabGap;
		final int fx = x < 0 ? 0 : x;

		// Deferred through the message queue, so the scroll runs after the current layout work.
		post(new Runnable() {
			@Override
			public void run() {
				smoothScrollTo(fx, 0);
			}
		});

	}

	private void init(Context context) {
		setHorizontalScrollBarEnabled(false);

		tabGap = dpToPx(1f);
		verticalMargin = dpToPx(8f);
		indicatorMargin = dpToPx(8f);

		// add layout
		tabContainer = new LinearLayout(context);
		tabContainer.setOrientation(LinearLayout.VERTICAL);
		addView(tabContainer, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		// add RadioGroup
		radioGroup = new RadioGroup(context);
		radioGroup.setOrientation(RadioGroup.HORIZONTAL);
		tabContainer.addView(radioGroup, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// add View
		indicator = new View(context);
		indicator.setBackgroundColor(getResources().getColor(R.color.tab_indicator_color));
		tabContainer.addView(indicator, dpToPx(10f), dpToPx(3f));

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// checkedId equals the tab index because setTabs uses each index as the button id.
				scrollToTab(checkedId);
				if (tabListener != null) {
					tabListener.onTabSelected(VfansScrollTabpage.this, checkedId);
				}
			}
		});
	}

	public void setTabs(String[] tabs, int visibleCount) {
		// Caps visibleCount so that fewer tabs than requested still fill the whole width.
		this.visibleCount = visibleCount > tabs.length ? tabs.length : visibleCount;
		radioGroup.removeAllViews();
		tabCount = tabs.length;
		for (int i = 0; i < tabs.length; i++) {
			RadioButton b = new RadioButton(getContext());
			// Ids 0 to n-1 double as tab indices for getCurrentItemIndex and scrollToTab.
			b.setId(i);
			b.setChecked(i == 0);
			b.setButtonDrawable(new ColorDrawable(0));
			b.setPadding(0, 0, 0, 0);
			b.setGravity(Gravity.CENTER);
			b.setText(tabs[i]);
			b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
			b.setTextColor(0xffbe9879);
			radioGroup.addView(b);
		}
		// Width is 0 before the first layout, so sizing is left to onLayout or onSizeChanged.
		if (getWidth() > 0 && tabCount > 0) {
			updateLayout();
		}
	}

	public int getCurrentItemIndex() {
		// Returns -1 when no button is checked, and onLayout skips scrolling in that case.
		return radioGroup.getCheckedRadioButtonId();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Re-sizes the tabs and re-positions the indicator only when the bounds changed.
		if (changed) {
			updateLayout();
			int currentIndex = getCurrentItemIndex();
			if (currentIndex >= 0) {
				scrollToTab(currentIndex);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		updateLayout();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void setCurrentItemInex(int index) {
		// performClick checks the button as a tap would, which runs the group listener; an unknown
		// index does nothing.
		View v = radioGroup.findViewById(index);
		if (v != null && v instanceof RadioButton) {
			((RadioButton) v).performClick();
		}
	}

	public void setOnSelectedListener(OnTabSelectedListener listener) {
		tabListener = listener;
	}

}
