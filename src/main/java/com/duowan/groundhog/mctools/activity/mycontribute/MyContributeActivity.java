/*
 * Hosts the three contribution tabs in a swipeable pager and keeps it in step with a horizontal
 * tab bar. onCreate sets the layout and calls initViews, which links the tab bar to the pager,
 * installs an adapter that builds one fragment per position, and keeps every page alive when off
 * screen. onPageSelected moves the tab bar's selection whenever the page changes.
 */
package com.duowan.groundhog.mctools.activity.mycontribute;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.MyHorizontalScrollView;

public class MyContributeActivity extends BaseActionBarActivity implements
		ViewPager.OnPageChangeListener {
	private CustomViewPager viewPager;
	private MyHorizontalScrollView topBar;
	private ContributePagerAdapter pagerAdapter;
	
	private static MyContributeActivity instance ;

	private TextView floatTips;
	
	public void initViews(){
		viewPager=(CustomViewPager)findViewById(R.id.detail_viewpager);
		topBar=(MyHorizontalScrollView)findViewById(R.id.top_bar);
		// The count of 3 and the order of the labels must match the adapter's getCount and the
		// positions in getItem.
		topBar.setup(this,3,new String[]{"发布资源","审核进度","规范与教程"},viewPager);
		
		pagerAdapter=new ContributePagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
				
		viewPager.setCurrentItem(0);
		// A limit of 3 covers both other pages of the three, so no fragment is torn down while
		// swiping between tabs.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setCanScroll(true);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycontribute_main);
		
		setTitleText(this.getResources().getString(R.string.contribute_title));
		
		instance =  this;
		
		floatTips = (TextView)findViewById(R.id.float_tips);
		
		initViews();
	}
	
	
	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}
	
	class ContributePagerAdapter extends FragmentPagerAdapter {

		public ContributePagerAdapter(FragmentManager fm) {
			super(fm);
			
		}

		@Override
		public Fragment getItem(int position) {
			// Positions follow the order of the tab labels. Any position above 2 returns null,
			// which a count of 3 never requests.
			switch (position) {
				case 0:
					return new ContributeMainFragment();
					
				case 1:
					return new ContributeStateListFragment();
					
				case 2:
					return new StudyFragment();
				default:
					return  null;
			}

			
		}

		@Override
		public int getCount() {

			return 3;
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
		// Keeps the tab bar highlight matched to the page when the user swipes instead of tapping
		// a tab.
		topBar.setCurrentItem(position);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	
}
