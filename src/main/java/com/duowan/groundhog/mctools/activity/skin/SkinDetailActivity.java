/*
 * Skin detail screen built on ResourceDetailActivity: a two-page ViewPager holding a detail page
 * and a comment page, kept in step with a ScrollTabpage tab bar in both directions. The adapter
 * creates SkinDetailFragment for page 0 and CommentFragment for page 1, and keeps the comment
 * fragment in mapFragment. The public setters and onRewardFinished forward to that fragment and do
 * nothing while it is null.
 */
package com.duowan.groundhog.mctools.activity.skin;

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

/**
 * 皮肤详细页面
 */
public class SkinDetailActivity extends ResourceDetailActivity implements
        ViewPager.OnPageChangeListener{


    private ViewPager viewPager;
    private SkinTabPagerAdapter pagerAdapter;
    private ScrollTabpage tabBar;
    private CommentFragment mapFragment;


    /**
     * Once a reward finishes, switches to the comment page and starts the rating submit, unless
     * the activity is closing.
     */
    @Override
    protected void onRewardFinished() {
        if(isFinishing()){
            return;
        }
        if(viewPager != null){
            viewPager.setCurrentItem(1);
        }
        if(mapFragment != null){
            mapFragment.startRatingSubmit();
        }
    }

    /**
     * Passes the lock state to the comment fragment; a call before that fragment exists has no
     * effect.
     */
    public void setMapType(int type){
        if(mapFragment != null){
            mapFragment.setLockState(type);
        }
    }

    public void loadRewardInfo(long userId){
        if(mapFragment != null){
            mapFragment.setUserId(userId);
        }
    }

    /**
     * Throws if the current layout has no tag_layout view, since findViewById would return null.
     */
    public void setTagVisible(boolean visible){
        findViewById(R.id.tag_layout).setVisibility(visible?View.VISIBLE:View.GONE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_fragment_map);
        viewPager = (ViewPager) findViewById(R.id.detail_viewpager);
        pagerAdapter = new SkinTabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
        // A limit of 2 covers both pages, so neither fragment is destroyed while the user switches
        // tabs.
        viewPager.setOffscreenPageLimit(2);
        tabBar = (ScrollTabpage) findViewById(R.id.tab_bar);
        tabBar.setVisibility(View.GONE);
        // Tab to pager direction of the sync; onPageSelected handles pager to tab.
        tabBar.setOnSelectedListener(new ScrollTabpage.OnTabSelectedListener() {
            @Override
            public void onTabSelected(ScrollTabpage tabpage, int position) {
                viewPager.setCurrentItem(position);
            }
        });
        // Two tabs, for the skin details and the player comments, matching the adapter's two
        // pages.
        tabBar.populateTabs(new String[]{"详情介绍", "玩家评论"},2);
        tabBar.setVisibility(View.VISIBLE);
        // Reports one skin_detail statistics event each time the activity is created.
        StatisticsUtil.reportEvent(context,"skin_detail",(String) null);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab highlight on the page the user swiped to.
        tabBar.setCurrentItemIndex(position);
    }


    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    class SkinTabPagerAdapter extends FragmentPagerAdapter {

        public SkinTabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at two pages: detail at 0 and comments at 1.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            BaseLoadingFragment fragment = null;

            if(position==0) {
                // Built from the inherited work id, resource id and download state.
                fragment = new SkinDetailFragment(personalWorkId,resourceId,downloaded);
            }else if (position ==1){
                // Comments are keyed by resourceId when it is positive, else by personalWorkId;
                // for example resourceId 0 and personalWorkId 57 give "57".
                mapFragment = new CommentFragment(resourceId>0?resourceId+"":personalWorkId+"",2,false);
                fragment = mapFragment;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter can return a fragment already held by the FragmentManager
            // without calling getItem, for example after the activity is recreated, so the comment
            // fragment reference is captured again here.
            Object obj = super.instantiateItem(container,position);

            if(obj instanceof CommentFragment){
                mapFragment = (CommentFragment)obj;
            }
            return obj;
        }
    }
}
