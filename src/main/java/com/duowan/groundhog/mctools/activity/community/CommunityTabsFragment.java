/*
 * Hosts a three-page pager of CommunityHotFragment, AttentionFragment and AddCommunityFragment,
 * with a scrolling tab bar and a red dot on the second tab. The pager is built the first time
 * onLoadHint runs, and later calls forward the hint to the third page. The dot is shown when the
 * fragment becomes visible and MainActivity reports its community tip, and AttentionFragment hides
 * it through hideRedDot. Selecting a page records a statistics event, syncs the tab bar and asks
 * MainActivity to check unread messages.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.duowan.groundhog.mctools.activity.base.DelayedHintFragment;
import com.duowan.groundhog.mctools.activity.emoticon.EmoticonManager;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.util.StatisticsUtil;

public class CommunityTabsFragment extends DelayedHintFragment implements ViewPager.OnPageChangeListener {
	
	private MyHorizontalScrollView topBar;
	private ImageView redDot;
	
	LayoutInflater inflater;
	private MainActivity mainActivity;
	
	private CommunityHotFragment hotFragment;
	TabPagerAdapter pagerAdapter;
	/**
	 * The length sets both the pager's page count and the tab bar's tab count.
	 */
	private static final String[] TAB_NAMES = {"热帖", "关注", "社区"};
	
	private AddCommunityFragment communityListFragment;
	
	class TabPagerAdapter extends FragmentPagerAdapter {
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return TAB_NAMES.length;
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls getItem only for pages not already in the child
			// FragmentManager, so instantiateItem also sets hotFragment and communityListFragment
			// for restored pages. AttentionFragment receives this fragment so it can hide the red dot.
			Fragment fragment = null;
			if (position == 0) {
				hotFragment = new CommunityHotFragment();
				fragment = hotFragment;
			} else if (position == 1){//关注
				fragment = new AttentionFragment(CommunityTabsFragment.this);
		    }else if(position == 2){
		    	communityListFragment = new AddCommunityFragment();
		    	fragment = communityListFragment;
		    }
		    return fragment;
	  }

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			if (position == 0) {
				// Kept so refreshHot and onLoadHint can reach these pages after they are restored.
				hotFragment = (CommunityHotFragment) item;
			} else if (position == 2) {
				communityListFragment = (AddCommunityFragment) item;
			}
			return item;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.community_layout,null);
	}
	
	private void initPager(){
		// Guarded by pagerAdapter so the pager and tab bar are set up only once.
		if (pagerAdapter == null) {
			pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
			CustomViewPager viewPager = (CustomViewPager) getView().findViewById(R.id.pager);
			topBar = (MyHorizontalScrollView) getView().findViewById(R.id.top_bar);
			topBar.setup(mainActivity, TAB_NAMES.length, TAB_NAMES, viewPager);
			viewPager.setAdapter(pagerAdapter);
			viewPager.setOnPageChangeListener(this);
			viewPager.setCurrentItem(0);
			// A limit of 3 with 3 pages keeps every created page alive, so each page keeps its
			// list when the user swipes away.
			viewPager.setOffscreenPageLimit(3);
	        viewPager.setCanScroll(true);
		}
	}
	
	@Override
	public boolean onLoadHint(boolean hasShow) {
		// The first hint builds the pager; later hints go only to the community page, if it
		// exists.
		if(!hasShow){
			initPager();
		}else if(communityListFragment != null){
			communityListFragment.onLoadHint(true);
		}
		return true;
	}
	
	public void refreshHot(){
		if (hotFragment != null) {
			hotFragment.refreshFeed();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	 	mainActivity = (MainActivity) this.getActivity();
		inflater = LayoutInflater.from(mainActivity);
		
		 redDot = (ImageView) getView().findViewById(R.id.attention_red);
		 // Covers a tip that was already pending before redDot was looked up here.
		 if (getUserVisibleHint() && mainActivity != null && mainActivity.isCommunityTipVisible()) {
			 showRedDot();
		 }
	}
	
	public void showRedDot(){
		// Requires onActivityCreated to have run, because redDot is found there.
		redDot.setVisibility(View.VISIBLE);
	}
	
	public void hideRedDot(){
		redDot.setVisibility(View.GONE);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		if (position == 0) {
			StatisticsUtil.onEventWithLabel(mainActivity, "click_tab_hot", "M社_热帖tab点击");
		} else if (position == 1) {
			StatisticsUtil.onEventWithLabel(mainActivity, "click_tab_attention", "M社_关注tab点击");
		}else{
			StatisticsUtil.onEventWithLabel(mainActivity, "click_tab_add_community", "M社_入社tab点击");
		}
		
		
		topBar.setCurrentItem(position);
		if (mainActivity != null) {
			mainActivity.checkUnreadMessages();
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser){
			// The dot is shown when MainActivity has pending followed content. It stays until
			// AttentionFragment hides it. A page that the pager makes on the tab's tap is told this
			// before it is attached (mainActivity is still null).
			if(mainActivity != null && mainActivity.isCommunityTipVisible()){
				showRedDot();
			}
			// Runs each time the tabs become visible.
			EmoticonManager.loadPacks();
		}
	}
}
