/*
 * Shows one addon's details and its player comments as two swipeable pages under a ScrollTabpage
 * tab bar. DetailPagerAdapter builds both pages from the inherited personalWorkId and resourceId
 * and keeps the comment page in mapFragment. The public lock and reward methods and
 * onRewardFinished reach that page through this field. Tab taps move the pager and page changes
 * move the tab highlight, so the two stay in sync.
 */
package com.duowan.groundhog.mctools.activity.addon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.map.CommentFragment;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.selbezo.app.widget.ScrollTabpage;
import com.selbezo.util.StatisticsUtil;

public class AddonDetailActivity extends ResourceDetailActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private DetailPagerAdapter pagerAdapter;
    private ScrollTabpage tabBar;
    /**
     * Comment page reference. It is null until the adapter creates or restores page 1, and every
     * use checks for null first.
     */
    private CommentFragment mapFragment;

    @Override
    protected void onRewardFinished() {
        if (!isFinishing()) {
            if (viewPager != null) {
                viewPager.setCurrentItem(1);
            }

            if (mapFragment != null) {
                mapFragment.startRatingSubmit();
            }
        }
    }


    /**
     * Forwards the index to the comment page's lock state; does nothing if that page has not been
     * created yet.
     */
    public void setMapIndex(int index) {
        if (mapFragment != null) {
            mapFragment.setLockState(index);
        }
    }

    /**
     * Passes the user id to the comment page; the call is dropped when the page does not exist
     * yet.
     */
    public void loadRewardInfo(long userId) {
        if (mapFragment != null) {
            mapFragment.setUserId(userId);
        }
    }

    public void setTagLayoutVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.tag_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tag_layout).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_fragment_map);
        viewPager = (ViewPager) findViewById(R.id.detail_viewpager);
        pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
        viewPager.setOffscreenPageLimit(2);
        tabBar = (ScrollTabpage) findViewById(R.id.tab_bar);
        // The bar stays hidden while its tabs are populated and is shown once both labels, details
        // and player comments, are in place.
        tabBar.setVisibility(View.GONE);
        final AddonDetailActivity activity = this;
        tabBar.setOnSelectedListener(new ScrollTabpage.OnTabSelectedListener() {
            @Override
            public void onTabSelected(ScrollTabpage scrollTabpage, int tabIndex) {
                activity.viewPager.setCurrentItem(tabIndex);
            }
        });
        tabBar.populateTabs(new String[]{"详情介绍", "玩家评论"}, 2);
        tabBar.setVisibility(View.VISIBLE);
        //记录数据
        StatisticsUtil.onEvent(context, "addon_detail", (String) null);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        tabBar.setCurrentItemIndex(position);
    }

    class DetailPagerAdapter extends FragmentPagerAdapter {


        public DetailPagerAdapter(FragmentManager fm) {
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
                // Page 0 is the detail view, built from both ids.
                fragment = new AddonDetailFragment(personalWorkId, resourceId);
            } else if (position == 1) {
                // Comments are keyed by resourceId when it is positive, else by personalWorkId;
                // for example, resourceId 0 and personalWorkId 42 gives "42".
                mapFragment = new CommentFragment((resourceId > 0 ? resourceId : personalWorkId) + "", 2, false);
                fragment = mapFragment;
            }
            return fragment;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After the activity is recreated, FragmentPagerAdapter hands back the fragment the
            // FragmentManager already holds without calling getItem. mapFragment is captured again
            // here so it does not stay null.
            Object ret = super.instantiateItem(container, position);
            if (ret instanceof CommentFragment) {
                mapFragment = (CommentFragment) ret;
            }
            return ret;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


}
