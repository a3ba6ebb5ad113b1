/*
 * Hosts two ranking tabs in a ViewPager: position 0 is the weekly list and position 1 is the
 * cumulative list. The custom tab bar is set up with the same pager and is also moved from
 * onPageSelected, so the tabs and pages stay in step. Opening the screen logs the weekly event.
 * Switching to the second page logs the cumulative event.
 */
package com.duowan.groundhog.mctools.activity.wallet.ranking;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

public class ActivityRankingMain extends BaseActionBarActivity implements ViewPager.OnPageChangeListener {
    private RankingPagerAdapter pagerAdapter;

    private MyHorizontalScrollView tabBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking_charge_main);
        Resources resources = getResources();
        setTitleText(resources.getString(R.string.ranking_list_title_charge));

        // Being offline only shows a toast. The pager is still built, and each fragment handles
        // its own offline state.
        if (!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.showToast(getApplicationContext(), R.string.connect_net);
        }

        setupPager();

        StatisticsUtil.recordEvent(getApplicationContext(), "event_ranking_enter/@item:week", (String) null);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Moves the tab bar highlight to the page reached by swiping.
        tabBar.setCurrentItem(position);
        if (position == 1) {
            StatisticsUtil.recordEvent(getApplicationContext(), "event_ranking_enter/@item:total", (String) null);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void setupPager() {
        pagerAdapter = new RankingPagerAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        pager.setCurrentItem(0);
        tabBar = (MyHorizontalScrollView) findViewById(R.id.tab_bar);
        // The two tab titles are in the same order as the adapter positions. The count 2 must
        // match getCount.
        tabBar.setup(this, 2, new String[]{"本周榜单", "累计榜单"}, pager);
    }

    class RankingPagerAdapter extends FragmentPagerAdapter {
        final ActivityRankingMain activity;

        public RankingPagerAdapter(FragmentManager fm) {
            super(fm);
            activity = ActivityRankingMain.this;
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Only positions 0 and 1 are requested, because getCount returns 2. Any other position
         * yields null.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = WeekRankingFragment.newInstance();
                    break;
                case 1:
                    fragment = TotalRankingFragment.newInstance();
                    break;
                default:
                    break;
            }
            return fragment;
        }
    }


}
