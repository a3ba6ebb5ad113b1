/*
 * Hosts a two-tab pager of MyPostReplyFragment instances for one userId: posts at position 0 and
 * replies at 1. The tab bar and ViewPager keep each other in step through a selection listener on
 * each side. The pager adapter records every child it creates or restores in the fragments map,
 * and the retry listener and getCurrentListView reach the children through that map.
 * scrollHeaderBy moves the root view up by setting its top padding to a value kept between minus
 * 38dp and 0.
 */
package com.duowan.groundhog.mctools.activity.mine;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.ConnectLoadingFragment;
import com.duowan.groundhog.mctools.activity.community.MyPostReplyFragment;
import com.selbezo.app.widget.ScrollTabpage;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;

import java.util.HashMap;
import java.util.Map;

public class UserPostReplyFragment extends ConnectLoadingFragment {
	private Activity activity;
	/**
	 * Chooses the inflated layout; it is restored in onCreateView because the layout is needed
	 * before onActivityCreated runs.
	 */
	private boolean isMyWorks;
	private ScrollTabpage tabBar;
	private ViewPager viewPager;
	/**
	 * Keyed by pager position, 0 for posts and 1 for replies. Entries are filled lazily by the
	 * adapter's instantiateItem.
	 */
	private Map<Integer, MyPostReplyFragment> fragments=new HashMap<Integer, MyPostReplyFragment>();
	private boolean isSelf;
	private long userId;
	private PostReplyPagerAdapter pagerAdapter;
	private Handler handler;
	private View rootView;
	/**
	 * Upper limit in pixels for how far scrollHeaderBy may shift the root view; stays 0 until
	 * onActivityCreated sets it from 38dp.
	 */
	int maxScrollOffset;
	public UserPostReplyFragment(){
		
	}
	public UserPostReplyFragment(long userId, Handler handler,boolean isMyWorks) {
		this.userId=userId;
		this.handler=handler;
		this.isMyWorks=isMyWorks;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(savedInstanceState!=null){
			isMyWorks=savedInstanceState.getBoolean("isMyWorks");
		}
		return inflater.inflate(isMyWorks ? R.layout.my_works_fragment : R.layout.personal_works_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(savedInstanceState!=null){
			userId=savedInstanceState.getLong("userId");
		}
		activity = getActivity();
		// Decides only whether the tab titles use the self or the other-user wording.
		isSelf = userId == ((MyApplication)activity.getApplication()).getLoginUserId() && ((MyApplication)activity.getApplication()).isLogin();
		tabBar = (ScrollTabpage) getView().findViewById(R.id.tab_bar);
		tabBar.setOnSelectedListener(new ScrollTabpage.OnTabSelectedListener() {
			@Override
			public void onTabSelected(ScrollTabpage tabBar, int index) {
				viewPager.setCurrentItem(index);
			}
		});
		viewPager = (ViewPager) getView().findViewById(R.id.viewpager);
		pagerAdapter = new PostReplyPagerAdapter(getChildFragmentManager());
		if (isSelf) {
			tabBar.populateTabs(new String[] {"我发表的","我回复的" }, 1 * 4);
		} else {
			tabBar.populateTabs(new String[] {"TA发表的","TA回复的" }, 1 * 4);
		}
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				tabBar.setCurrentItemIndex(index);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		getView().findViewById(R.id.loading).setBackgroundColor(0);
		getView().findViewById(R.id.connect).setBackgroundColor(0);
		getView().findViewById(R.id.no_data_tips).setBackgroundColor(0);
		// Retry refreshes both child tabs and shows the tab bar again, which the offline start
		// hides.
		setConnectClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!NetToolUtil.isNetworkAvailable(activity)) {
					showConnectNetToast();
					return;
				}
				hideConnect();
				fragments.get(0).onRefresh();
				fragments.get(1).onRefresh();
				tabBar.setVisibility(View.VISIBLE);
			}
		});
		// When offline, the pager is still attached but the tabs are hidden and the connect
		// placeholder is shown.
		if (!NetToolUtil.isNetworkAvailable(activity)) {
			tabBar.setVisibility(View.GONE);
			showDefaultConnect();
		}
		rootView = getView().findViewById(R.id.root_view);
		this.maxScrollOffset=DensityUtil.dipToPx(activity, 38);
	}

	/**
	 * Returns null unless the current index is below the number of recorded children. Example:
	 * with only position 0 recorded, index 0 returns its list and index 1 returns null.
	 */
	public ListView getCurrentListView() {
		int curIndex = viewPager.getCurrentItem();
		if (fragments.size() >=1 && curIndex < fragments.size())
			return fragments.get(curIndex).getListView();
		return null;
	}
	private class PostReplyPagerAdapter extends FragmentPagerAdapter {
		public PostReplyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			MyPostReplyFragment fragment = (MyPostReplyFragment) super.instantiateItem(container, position);
			fragments.put(position, fragment);
			return fragment;
		}

		@Override
		public Fragment getItem(int position) {
			MyPostReplyFragment fragment = fragments.get(position);
			if (fragment == null) {
				switch (position) {
				case 0:
					fragment = new MyPostReplyFragment(MyPostReplyFragment.ContentType.Post, userId);
					break;
				case 1:
					fragment = new MyPostReplyFragment(MyPostReplyFragment.ContentType.Reply, userId);
					break;
				}
				fragments.put(position, fragment);
			}
			return fragment;
		}
	}
	/**
	 * Adds y to the current top padding and clamps the sum to between -maxScrollOffset and 0. It
	 * returns true only when the padding actually changed. Example with a limit of 100px and
	 * padding -30: y = -90 gives -120, clamped to -100, and returns true; a further y = -10 stays
	 * at -100 and returns false.
	 */
	public boolean scrollHeaderBy(int y){
		if(rootView!=null){
			int paddingHeight=y+rootView.getPaddingTop();
			if(paddingHeight< -this.maxScrollOffset){
				paddingHeight=-this.maxScrollOffset;
			}else if(paddingHeight>0){
				paddingHeight=0;
			}
			if(paddingHeight!=rootView.getPaddingTop()){
				rootView.setPadding(0, paddingHeight, 0, 0);
				return true;
			}
		}
		return false;
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong("userId", userId);
		outState.putBoolean("isMyWorks", isMyWorks);
		super.onSaveInstanceState(outState);
	}
}
