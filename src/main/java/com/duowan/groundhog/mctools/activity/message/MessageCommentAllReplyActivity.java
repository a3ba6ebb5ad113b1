/*
 * Shows the user's replies as two swipeable pages under a horizontal tab bar: community replies
 * first, comment replies second. setupViewPager links the bar and the pager both ways. The bar is
 * given the pager, and page changes call back into onPageSelected to move the bar's highlight.
 * Other screens can set or clear a red dot on a tab through showRedPoint and selectTab.
 */
package com.duowan.groundhog.mctools.activity.message;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.MyHorizontalScrollView;

public class MessageCommentAllReplyActivity extends BaseActionBarActivity
		implements ViewPager.OnPageChangeListener {

	private ReplyPagerAdapter pagerAdapter;
	private MyHorizontalScrollView topBar;

	private void setupViewPager() {
		pagerAdapter = new ReplyPagerAdapter(getSupportFragmentManager());
		CustomViewPager viewPager = (CustomViewPager) findViewById(R.id.pager);
		topBar = (MyHorizontalScrollView) findViewById(R.id.top_bar);
		// The tab count and labels must match getCount and the page order in getItem.
		topBar.setup(this, 2, new String[] { "社区回复", "评论回复" },
				viewPager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		viewPager.setCurrentItem(0);
		// A limit of 2 keeps both pages alive, so switching tabs does not rebuild either fragment.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setCanScroll(true);

	}

	class ReplyPagerAdapter extends FragmentPagerAdapter {

		public ReplyPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions other than 0 and 1 return null; getCount keeps the pager from asking for
			// them.
			Fragment f = null;
			switch (position) {
			case 0:
				f = new MessageReplyFragment();
				break;

			case 1:
				f = new CommentReplyFragment();
				break;
			}
			return f;
		}

		@Override
		public int getCount() {
			return 2;
		}

	}


	/**
	 * Does nothing until setupViewPager has run, because topBar is set there.
	 */
	public void showRedPoint(int index) {
		if (topBar != null) {
			topBar.setRedPointItem(index);
		}
	}

	/**
	 * Clears the red dot on the given tab without changing the selected page.
	 */
	public void selectTab(int index) {
		if (topBar != null) {
			topBar.clearRedPoint(index);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_reply);
		setTitleText(getResources().getString(R.string.message_comment_reply_title));
		setupViewPager();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the tab bar highlight in step when the user swipes.
		topBar.setCurrentItem(position);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
