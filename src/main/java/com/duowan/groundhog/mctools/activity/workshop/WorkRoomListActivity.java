/*
 * Hosts a two-page screen whose tab bar and ViewPager stay in step: tapping a tab moves the pager,
 * and a page change selects the matching tab. The pager adapter supplies a studio list fragment
 * for page 0 and a hot-ranking fragment for page 1. The right action-bar icon opens
 * WorkRoomSearchActivity.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.selbezo.app.widget.ScrollTabpage;

public class WorkRoomListActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener {

    private WorkRoomPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private ScrollTabpage tabBar;

    private void initSearchAction(){
        final WorkRoomListActivity activity = this;
        // The click listener starts WorkRoomSearchActivity from this activity.
        showRightIcon(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent searchIntent = new Intent(activity, WorkRoomSearchActivity.class);
                activity.startActivity(searchIntent);
            }
        });

    }

    public void initViews(){
        initSearchAction();
        viewPager = (ViewPager) findViewById(R.id.detail_viewpager);
        tabBar = (ScrollTabpage) findViewById(R.id.tab_bar);
        tabBar.setOnSelectedListener(new ScrollTabpage.OnTabSelectedListener() {
            @Override
            public void onTabSelected(ScrollTabpage view, int index) {
                viewPager.setCurrentItem(index);
            }
        });
        // Two tab labels; their order must match the positions returned by
        // WorkRoomPagerAdapter.getItem.
        tabBar.populateTabs(new String[]{"工作室列表", "热门工作室排行"}, 2);
        pagerAdapter = new WorkRoomPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // Page 0 is shown first, matching the first tab label.
        viewPager.setCurrentItem(0);
        // With only two pages, this keeps both fragments alive, so switching tabs does not
        // recreate either page.
        viewPager.setOffscreenPageLimit(2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workroom_list);
        setTitleText("盒子工作室");
        initViews();

    }

    @Override
    protected void onResume() {
        super.onResume();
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

    class WorkRoomPagerAdapter extends FragmentPagerAdapter {

        public WorkRoomPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at 2 to match the two tab labels.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0–1 would return null; getCount keeps the pager within that range.
            BaseLoadingFragment listFragment = null;
            switch (position) {
                case 0:
                    listFragment = new WorkRoomListFragment();
                    break;
                case 1:
                    listFragment = new WorkRoomHotSortFragment();
                    break;
            }
            return listFragment;
        }
    }

}
