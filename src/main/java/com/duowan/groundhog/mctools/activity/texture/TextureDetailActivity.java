/*
 * Hosts a two-page texture detail screen: a ViewPager whose adapter builds a detail fragment at
 * page 0 and a comment fragment at page 1, with a tab bar kept on the same index as the pager. The
 * comment fragment is stored in mapFragment when the adapter creates or restores it. The public
 * setters and onRewardFinished forward to it only when that reference is non-null, so calls made
 * before page 1 exists are dropped.
 */
package com.duowan.groundhog.mctools.activity.texture;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.map.CommentFragment;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.selbezo.app.widget.ScrollTabpage;
import com.selbezo.util.StatisticsUtil;

public class TextureDetailActivity extends ResourceDetailActivity implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private TabPagerAdapter adapter;
    private CommentFragment mapFragment;
    private ScrollTabpage tabBar;

    @Override
    protected void onRewardFinished() {
        if (isFinishing()) {
            return;
        }
        if (viewPager != null) {
            viewPager.setCurrentItem(1);
        }
        if (mapFragment != null) {
            mapFragment.startRatingSubmit();
        }
    }

    public void setMapMode(int personMapCode) {
        if (mapFragment != null) {
            mapFragment.setLockState(personMapCode);
        }

    }

    public void loadRewardInfo(long uid) {
        if (mapFragment != null) {
            mapFragment.setUserId(uid);
        }
    }

    public void setTagLayoutVisible(boolean flag) {
        if (flag) {
            findViewById(R.id.tag_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tag_layout).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_fragment_map);
        viewPager = (ViewPager) this.findViewById(R.id.detail_viewpager);
        adapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // The activity listens for page changes so that a swipe also moves the tab highlight,
        // through onPageSelected.
        viewPager.setOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
        // A limit of 2 keeps both pages alive, so the comment fragment and the mapFragment
        // reference survive while the detail page is shown.
        viewPager.setOffscreenPageLimit(2);

        tabBar = (ScrollTabpage) findViewById(R.id.tab_bar);
        tabBar.setVisibility(View.GONE);
        final TextureDetailActivity activity = this;
        // Tab taps move the pager, and pager swipes move the tab bar, so the two stay on the same
        // index.
        tabBar.setOnSelectedListener(new ScrollTabpage.OnTabSelectedListener() {
            @Override
            public void onTabSelected(ScrollTabpage tabpage, int selected) {
                activity.viewPager.setCurrentItem(selected);
            }
        });
        // There is one title per adapter page, in page order, matching getCount of 2.
        tabBar.populateTabs(new String[]{"详情介绍", "玩家评论"}, 2);

        tabBar.setVisibility(View.VISIBLE);
        StatisticsUtil.onEvent(this.context, "texture_detail", null);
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

    class TabPagerAdapter extends FragmentPagerAdapter {
        final TextureDetailActivity activity;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            this.activity = TextureDetailActivity.this;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            BaseLoadingFragment fragment = null;
            if (position == 0) {
                fragment = new TextureDetailFragment(activity.personalWorkId, activity.resourceId, activity.downloaded);
            } else if (position == 1) {
                // The comment thread is keyed by resourceId when it is positive, otherwise by the
                // personal work id; for example, resourceId 0 and personalWorkId 57 give "57".
                String resourceId = activity.resourceId > 0 ? activity.resourceId + "" : activity.personalWorkId + "";
                activity.mapFragment = new CommentFragment(resourceId, 2, false);
                fragment = activity.mapFragment;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object o = super.instantiateItem(container, position);
            if (o instanceof CommentFragment) {
                activity.mapFragment = (CommentFragment) o;
            }
            return o;
        }

    }
}
