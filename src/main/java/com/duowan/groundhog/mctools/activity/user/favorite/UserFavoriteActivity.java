/*
 * Shows a user's favourites as two swipeable tabs, resources and articles, under a title built
 * from the user name passed to the activity. onCreate reads the userId and userName extras,
 * inflates the layout, sets a fragment adapter on the ViewPager, binds the tab strip to it and
 * then styles the strip. The adapter builds each page from the shared userId field, so that field
 * must be set before any page is created. The page-change and click callbacks have empty bodies.
 */
package com.duowan.groundhog.mctools.activity.user.favorite;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.widget.PagerSlidingTabStrip;

/**
 * 我的收藏
 */
public class UserFavoriteActivity extends BaseActionBarActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {

	private PagerSlidingTabStrip tabStrip;
	private ViewPager pager;
	private DisplayMetrics metrics;
	/**
	 * Boxed, but getItem unboxes it with longValue(), so it must be assigned before the pager asks
	 * for pages.
	 */
	private Long userId = null;
	private String userName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra yields -1, so userId is never null here and both fragments receive -1
		// when no user is passed.
		userId = getIntent().getLongExtra("userId", -1L);
		userName = getIntent().getStringExtra("userName");
		setContentView(R.layout.user_favorite_main_layout);
		((TextView)findViewById(R.id.title)).setText(String.format(getString(R.string.userfav_title), userName));
		setRightIconBackground(R.drawable.ic_more);
		// Cached for applyTabStyle, which must run after this assignment to convert dp and sp
		// sizes.
		metrics = getResources().getDisplayMetrics();
		pager = (ViewPager) findViewById(R.id.pager);
		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		MyFavoritePagerAdapter adapter = new MyFavoritePagerAdapter(
				getSupportFragmentManager());
		pager.setAdapter(adapter);
		// Must follow setAdapter, because the strip reads its tab count and titles from the
		// pager's adapter.
		tabStrip.setViewPager(pager);
		tabStrip.setOnPageChangeListener(this);
		applyTabStyle();
	}

	private void applyTabStyle() {
		tabStrip.setShouldExpand(true);
		// Alpha 00 makes the dividers fully transparent.
		tabStrip.setDividerColor(Color.parseColor("#00000000"));
		// A 50dp underline is 100 px at density 2.0, but setUnderlineColor(0) below hides it.
		tabStrip.setUnderlineHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50, metrics));
		tabStrip.setIndicatorHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 3, metrics));
		// Converts 15sp to pixels with the display's scaled density, e.g. 30 px at a scale of 2.0.
		tabStrip.setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 15, metrics));
		tabStrip.setIndicatorColor(Color.parseColor("#80C26A"));
		tabStrip.setSelectedTextColor(Color.parseColor("#80C26A"));
		tabStrip.setTabBackground(R.color.my_resource_tabs_bg);
		// 0 is a fully transparent colour, so the underline is not visible.
		tabStrip.setUnderlineColor(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Tab titles and getItem positions must stay in the same order: 0 is resources, 1 is articles.
	 */
	class MyFavoritePagerAdapter extends FragmentPagerAdapter {

		/**
		 * Built from the activity's resources when the adapter is created, so getCount is fixed at
		 * 2.
		 */
		private final String[] titles = { getString(R.string.resource),
				getString(R.string.article) };

		public MyFavoritePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return titles.length;
		}

			@Override
			public Fragment getItem(int position) {
				// Each call returns a fresh fragment for the shared userId, and
				// FragmentPagerAdapter only calls this when no fragment for the position exists
				// yet.
				if (position == 0)
					return new FavoriteResFragment(userId.longValue());
				if (position == 1)
					return new ArticalFavoriteFragment(userId.longValue());
				// Not reached for positions below getCount.
				return null;
			}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

	}

	/**
	 * The page-change listener bodies here do nothing, so selecting a tab has no extra effect in
	 * this activity.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
	}
}
