/*
 * Hosts two leaderboard pages in a swipeable pager tied to a top tab bar: continuous sign-ins
 * (type 1) at position 0 and total sign-ins (type 2) at position 1. fragmentMap keeps the page
 * fragment for each position. getItem fills it for newly created pages, and instantiateItem
 * overwrites it with the fragment the child FragmentManager actually returns, so refreshAll
 * reaches the live pages even after restoration. Page changes from swiping are passed on to the
 * tab bar.
 */
package com.duowan.groundhog.mctools.activity.signin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.MyHorizontalScrollView;

import java.util.HashMap;
import java.util.Map;

public class SignRankTabsFragment extends BaseLoadingFragment implements ViewPager.OnPageChangeListener {
    private CustomViewPager viewPager;

    private String[] titles;// 顶部选中栏要显示的数据

    private MyHorizontalScrollView topBar;

    private Map<Integer, Fragment> fragmentMap;

    /**
     * Calls refresh on each cached page. fragmentMap is created in onActivityCreated, so this must
     * not be called before that.
     */
    public void refreshAll() {
        for (Integer key : fragmentMap.keySet()) {
            SignRankListFragment tppAllFragment = (SignRankListFragment) fragmentMap.get(key);
            if (tppAllFragment != null) {
                tppAllFragment.refresh();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fragmentMap = new HashMap<>();
        viewPager = (CustomViewPager) this.getView().findViewById(R.id.sign_rank_viewpager);
        // 顶部2条栏
        titles = new String[] {
                this.getResources().getString(R.string.con_sign_txt), this.getResources().getString(R.string.total_sign_txt)
        };
        topBar = (MyHorizontalScrollView) this.getView().findViewById(R.id.top_bar);
        // The bar gets the pager and the two titles so its tabs can switch pages.
        topBar.setup(getActivity(), 2, titles, viewPager);
        RankPagerAdapter vpAdapter = new RankPagerAdapter(this.getChildFragmentManager());
        viewPager.setAdapter(vpAdapter);
        // With only two pages, a limit of 2 keeps both fragments alive, so both lists load when
        // this screen opens.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(0); // 设置打开这个界面时默认显示第一页
        viewPager.setCanScroll(true); // 默认可以左右滑动
        viewPager.setOnPageChangeListener(this);
    }

    class RankPagerAdapter extends FragmentPagerAdapter {
        public RankPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // The adapter calls getItem only when no fragment exists yet for that position; the
            // map lookup returns one already built.
            Fragment tppAllFragment = fragmentMap.get(position);
            if (tppAllFragment == null) {
                switch (position) {
                    case 0: {
                        tppAllFragment = new SignRankListFragment(1);// 连续签到
                        break;
                    }
                    case 1: {
                        tppAllFragment = new SignRankListFragment(2);// 总签到
                        break;
                    }
                }
                fragmentMap.put(position, tppAllFragment);
            }
            return tppAllFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment the child FragmentManager already holds, for
            // example after restoration, so the map is updated to that instance.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentMap.put(position, fragment);
            return fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signin_rank, container, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab bar's selected tab in step with swipes.
        topBar.setCurrentItem(position);
    }

}
