/*
 * Detail screen with two pages in a ViewPager: page 0 holds a PluginDetailFragment and page 1 a
 * CommentFragment. The tab bar and the pager drive each other, because tab taps set the pager item
 * and page selection sets the tab index. mapFragment tracks the live comment page, and the public
 * setters and onRewardFinished forward to it. They do nothing while it is still null.
 */
package com.duowan.groundhog.mctools.activity.plug;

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

public class PluginDetailActivity extends ResourceDetailActivity implements ViewPager.OnPageChangeListener {
    private ViewPager pager;
    private PluginPagerAdapter pagerAdapter;
    /**
     * Set by both getItem and instantiateItem, so it also points at a fragment that the
     * FragmentManager restored instead of creating it anew.
     */
    private CommentFragment mapFragment;
    private ScrollTabpage tabBar;

    @Override
    protected void onRewardFinished() {
        // Returns early so that no page or fragment is touched while the activity is closing.
        if (isFinishing()) {
            return;
        }

        if (pager != null) {
            // Switches to the comments page before the rating submit starts.
            pager.setCurrentItem(1);
        }
        if (mapFragment != null) {
            mapFragment.startRatingSubmit();
        }
    }

    public void setMapPosition(int mapX) {
        if (mapFragment != null) {
            mapFragment.setLockState(mapX);
        }
    }

    public void loadRewardInfo(long totalMoney) {
        if (mapFragment != null) {
            mapFragment.setUserId(totalMoney);
        }
    }

    public void setTagLayoutVisible(boolean b) {
        if (b) {
            findViewById(R.id.tag_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tag_layout).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_fragment_map);
        pager = (ViewPager) findViewById(R.id.detail_viewpager);
        pagerAdapter = new PluginPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        pager.setCurrentItem(0);
        // With only two pages, a limit of 2 keeps both fragments attached, so mapFragment stays
        // usable while the detail page is showing.
        pager.setOffscreenPageLimit(2);
        tabBar = (ScrollTabpage) findViewById(R.id.tab_bar);
        tabBar.setVisibility(View.GONE);
        final PluginDetailActivity activity = this;
        tabBar.setOnSelectedListener(new ScrollTabpage.OnTabSelectedListener() {

            @Override
            public void onTabSelected(ScrollTabpage tabpage, int currentItem) {
                // Setting the pager here fires onPageSelected, which writes the same index back to
                // the tab bar.
                activity.pager.setCurrentItem(currentItem);
            }
        });

        tabBar.populateTabs(new String[] {
                "详情介绍", "玩家评论"
        }, 2);
        tabBar.setVisibility(View.VISIBLE);
        StatisticsUtil.onEvent(context, "plugin_detail", (String) null);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        tabBar.setCurrentItemIndex(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    class PluginPagerAdapter extends FragmentPagerAdapter {

        public PluginPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment ret = null;
            if (position == 0) {
                // personalWorkId, resourceId and downloaded come from ResourceDetailActivity.
                ret = new PluginDetailFragment(personalWorkId, resourceId, downloaded);
            } else if (position == 1) {
                // Comments are keyed by resourceId when it is positive, otherwise by
                // personalWorkId; e.g. resourceId 0 and personalWorkId 57 give the id "57".
                mapFragment = new CommentFragment((resourceId > 0 ? resourceId : personalWorkId) + "", 2, false);
                ret = mapFragment;
            }
            return ret;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object ret = super.instantiateItem(container, position);
            // After recreation, FragmentPagerAdapter returns the existing fragment without calling
            // getItem, so capturing it here keeps mapFragment pointing at the attached instance.
            if (ret instanceof CommentFragment) {
                mapFragment = (CommentFragment) ret;
            }

            return ret;
        }
    }
}
