/*
 * Shows a workshop's works on two swipeable pages, newest first and ranking second, each backed by
 * its own fragment. Tabs and pager are kept in step both ways: choosing a tab moves the pager, and
 * a page change updates the selected tab. The intent's "newest" extra picks the starting page
 * after initViews has attached the adapter.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.selbezo.app.widget.ScrollTabpage;

/**
 * 显示最新作品和作品排行
 */
public class WorkRoomWorkListActivity extends BaseActionBarActivity implements
        OnPageChangeListener {

    private ViewPager viewPager;
    private ScrollTabpage tabBar;
    private WorkListPagerAdapter pagerAdapter;

    public void initViews() {
        viewPager = (ViewPager) findViewById(R.id.detail_viewpager);
        tabBar=(ScrollTabpage)findViewById(R.id.tab_bar);
        
        tabBar.setOnSelectedListener(new ScrollTabpage.OnTabSelectedListener() {
            
            @Override
            public void onTabSelected(ScrollTabpage tabBar, int position) {
               viewPager.setCurrentItem(position);
                
            }
        });
        // Two labels for two tabs; this must match the adapter's page count of 2.
        tabBar.populateTabs(new String[]{"最新","排行"}, 2);
        
        pagerAdapter = new WorkListPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // A limit of 2 covers both pages, so neither fragment is destroyed when the other page is
        // shown.
        viewPager.setOffscreenPageLimit(2);
        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workroom_list);
        setTitleText("工作室作品");
        // Defaults to true, so callers that leave out the extra open on the newest page.
        boolean isNewest = getIntent().getBooleanExtra("newest", true);
        initViews();
        // Called after initViews, since setCurrentItem needs the adapter already set.
        if (isNewest) {
            viewPager.setCurrentItem(0);
        } else {
            viewPager.setCurrentItem(1);
        }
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
        // Keeps the tab highlight in step when the user swipes instead of tapping a tab.
        tabBar.setCurrentItemIndex(position);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 第一个tab为最新作品，第二个为作品排行。
     */
    class WorkListPagerAdapter extends FragmentPagerAdapter {

        public WorkListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives the newest list and 1 the ranking; getCount keeps positions to 0
            // and 1, so the null default is never reached.
            BaseLoadingFragment fragment = null;
            switch (position) {
            case 0:
                fragment=new WorkRoomListFragment2();
                break;
            case 1:
                fragment=new WorkRoomWorkListFragment();
                break;
            }
            return fragment;
        }
    }

}
