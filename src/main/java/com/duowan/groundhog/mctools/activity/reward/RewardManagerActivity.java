/*
 * Hosts a two-page pager with a matching tab bar for reward details and withdrawals, plus an
 * action-bar button that opens RewardSettingActivity. Tab taps move the pager through the tab
 * listener, and page changes move the tab highlight back through onPageSelected, so the two stay
 * in step both ways.
 */
package com.duowan.groundhog.mctools.activity.reward;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.widget.ScrollTabpage;

/**
 * 投币管理
 */
public class RewardManagerActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private ScrollTabpage tabBar;
    private RewardPagerAdapter pagerAdapter;

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.reward_viewpager);
        pagerAdapter = new RewardPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
        // A limit of 2 keeps both pages alive once created, so switching tabs does not rebuild
        // either fragment.
        viewPager.setOffscreenPageLimit(2);

        tabBar = (ScrollTabpage) findViewById(R.id.tab_bar);
        tabBar.setOnSelectedListener(new ScrollTabpage.OnTabSelectedListener() {

            @Override
            public void onTabSelected(ScrollTabpage page, int index) {
                viewPager.setCurrentItem(index);

            }
        });
        // The two titles follow the adapter's page order: index 0 is details, index 1 is
        // withdrawal.
        tabBar.populateTabs(new String[] { "明细", "提现" }, 2);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reward_manager_activity);
        setTitleText("投币管理");
        final RewardManagerActivity activity = this;
        showReflashPanel(" 设 置 ", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, RewardSettingActivity.class);
                startActivity(intent);
            }
        });

        initViews();

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Runs for swipes as well as tab taps, keeping the tab bar on the shown page.
        tabBar.setCurrentItemIndex(position);
    }

    class RewardPagerAdapter extends FragmentPagerAdapter {

        public RewardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the tab count given to populateTabs and the indices handled in getItem.
            return 2;
        }

        @Override
        public Fragment getItem(int pageIndex) {
            if (pageIndex == 0) {
                return new RewardDetailFragment();
            } else if (pageIndex == 1) {
                return new RewardExtractFragment();
            }

            // Reached only for indices other than 0 and 1, which getCount keeps the pager from
            // requesting.
            return null;
        }

    }
}
