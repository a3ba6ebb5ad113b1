/*
 * Shows skin search results in one of two layouts, chosen by the "type" extra. Type 1 puts two
 * SkinResourceFragment pages in a CustomViewPager, linked to a MyHorizontalScrollView tab bar
 * whose titles come from a comma-separated string resource. Any other type hides the tab bar and
 * adds a single SkinResourceFragment into the R.id.fragment container. onPageSelected keeps the
 * tab bar in step with swipes.
 */
package com.duowan.groundhog.mctools.activity.skin;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.model.enums.McResourceBaseStartEnums;
import com.selbezo.util.StringUtil;

public class SkinSearchListActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener {

	private String[] titles ;
	private MyHorizontalScrollView topBar;
	private CustomViewPager viewPager; 
	
	private SkinPagerAdapter pagerAdapter;
	private Activity activity;
	private int type;
	private String searchContent;
	private String groupId;
	private String title;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tool_resource_main_activity);
		activity = this ;
		// Accepts "type" as an int or a string extra. getIntExtra yields -1 when no int is
		// present, and the string is then parsed, so "1" becomes 1. Unparseable text stays -1 and
		// leads to the single-list layout.
		type = getIntent().getIntExtra("type", -1);
		if(type == -1){
			type = StringUtil.parseIntOrDefault(getIntent().getStringExtra("type"), -1) ;
		}
		searchContent = getIntent().getStringExtra("searchContent");
		groupId = getIntent().getStringExtra("groupId");
		title = getIntent().getStringExtra("title");
		this.setTitleText(title);
		// The split must give at least the two titles passed to topBar.setup.
		titles = this.getResources().getString(R.string.map_search_title).split(",");
		topBar = (MyHorizontalScrollView) findViewById (R.id.top_bar);
		// Type 1 shows two tabbed result pages, any other type a single result list
		if (type == 1) {
			findViewById(R.id.fragment).setVisibility(View.GONE);
			viewPager = (CustomViewPager) findViewById(R.id.detail_viewpager);
			topBar.setup(activity, 2,titles, viewPager);
			pagerAdapter = new SkinPagerAdapter(this.getSupportFragmentManager());
			viewPager.setAdapter(pagerAdapter);
			viewPager.setOnPageChangeListener(this);
			viewPager.setCurrentItem(0);
			// A limit of 2 keeps both pages alive when switching tabs.
			viewPager.setOffscreenPageLimit(2);
			viewPager.setCanScroll(true);
		}else {
			// When groupId is present, the action bar is hidden and a user stat is reported.
			// groupId must be plain decimal text, because Integer.valueOf throws on anything else.
			if (groupId != null) {
				this.hideActionBar() ;
				GameUtils.reportUserStat(activity, 1, Integer.valueOf(groupId),110, 1,null);
			}
			topBar.setVisibility(View.GONE);
			findViewById(R.id.fragment).setVisibility(View.VISIBLE);
			// The single list receives title, searchContent and groupId, and is added directly
			// rather than through the pager.
			SkinResourceFragment currentFragment= new SkinResourceFragment("","",title,searchContent,null,groupId);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment, currentFragment).commit();
			currentFragment.setUserVisibleHint(true);
		}
	}

	/**
	 * The page count is fixed at 2, matching the tab count given to topBar. getItem returns null
	 * for any other position, but the pager never asks for one.
	 */
	class SkinPagerAdapter extends FragmentPagerAdapter {

		public SkinPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;

			if (position == 0) {
				// Both pages get searchContent and title. Page 1 also passes
				// McResourceBaseStartEnums.dl's code as text and false instead of null and true.
				fragment = new SkinResourceFragment(searchContent,"",title,"",null,true);
			} else if (position == 1) {
				fragment = new SkinResourceFragment(searchContent,"",title,"",McResourceBaseStartEnums.dl.getCode()+"",false);
			} 
			

			return fragment;
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Moves the tab highlight when the user swipes between pages.
		topBar.setCurrentItem(position);
	}
}
