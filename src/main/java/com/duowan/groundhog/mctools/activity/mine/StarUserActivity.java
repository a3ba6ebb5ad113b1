/*
 * Shows star users split into tabs, one UserStarFragment per tab in a swipeable pager. onCreate
 * resets the shared position, then loadTabs fills tabTitles and tabIds before initViews reads
 * their length, so that call order is required. The pager adapter maps each position to a title
 * and a tab id. Page changes flow through onPageSelected into currentPosition and the top bar.
 * With more than five tabs the top bar is narrowed and a button appears that steps to the next
 * tab.
 */
package com.duowan.groundhog.mctools.activity.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.model.entity.StarUserTabEntity;
import com.selbezo.model.entity.StarUserTabRespone;
import com.selbezo.util.StringUtil;

import java.util.List;

public class StarUserActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener {
    private Context context;
    private MyHorizontalScrollView topBar;
    private CustomViewPager viewPager;
    /**
     * tabTitles and tabIds are parallel: index i holds the name and id of the same tab, and both
     * are always rebuilt together.
     */
    private String[] tabTitles = null;
    private int[] tabIds = new int[0];
    /**
     * Static, so it is shared by every instance and outlives this activity. onCreate resets it and
     * onPageSelected writes it.
     */
    public static int currentPosition;
    private StarUserPagerAdapter pagerAdapter;
    private ImageButton navButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star_user);
        setTitleText("盒子明星用户");
        context = this;
        currentPosition = 0;
        loadTabs();
        initViews();
    }

    private void initViews() {
        topBar = (MyHorizontalScrollView) findViewById(R.id.top_bar);
        // Only six or more tabs get the narrowed bar and the next-tab button; with five or fewer
        // the layout's own width stays and navButton is never looked up.
        if (tabTitles != null && tabTitles.length > 5) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The bar is as wide as the screen less DensityUtil.dpToPx(context, 30), which leaves
            // room beside it for the button.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dm.widthPixels - DensityUtil.dpToPx(context, 30.0F), FrameLayout.LayoutParams.MATCH_PARENT);
            topBar.setLayoutParams(layoutParams);
            navButton = (ImageButton) findViewById(R.id.navTabbtn);
            // 点击后切换到下一个标签
            navButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // viewPager is assigned further down in initViews, which finishes before any
                    // click can arrive.
                    if (currentPosition < tabTitles.length) {
                        viewPager.setCurrentItem(currentPosition + 1);
                    }
                }
            });
            navButton.setVisibility(View.VISIBLE);
        }
        viewPager = (CustomViewPager) findViewById(R.id.detail_viewpager);
        // tabTitles cannot be null here, because every branch of loadTabs assigns it.
        topBar.setup(this, tabTitles.length, tabTitles, viewPager);

        // The null check keeps a repeated initViews call from installing a second adapter and
        // listener.
        if (pagerAdapter == null) {
            pagerAdapter = new StarUserPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(this);
            viewPager.setCurrentItem(0);
            // Keeps up to five pages on each side of the current one alive, so with the four
            // default tabs every fragment stays created.
            viewPager.setOffscreenPageLimit(5);
            viewPager.setCanScroll(true);
        }
    }

    /**
     * Tabs come from the in-memory list on MyApplication first, then from cached JSON in
     * SettingsStore. The fixed four-tab default is used when the cached string is blank or holds no
     * tab types.
     */
    private void loadTabs() {
        List<StarUserTabEntity> tabList = MyApplication.starUserTabs;
        if (tabList != null && tabList.size() > 0) {
            fillTabs(tabList);
        } else {
            String tabsStr = SettingsStore.getStarTabInfo(getApplication());
            if (!StringUtil.isBlank(tabsStr)) {
                // 本地缓存的json转换成bean
                Gson gson = new Gson();
                StarUserTabRespone tabRespone = gson.fromJson(tabsStr, new TypeToken<StarUserTabRespone>() {
                }.getType());

                // A parse that yields no object, or one with null or empty types, falls back to
                // the same defaults as a blank cache.
                if (tabRespone != null && tabRespone.types != null && tabRespone.types.size() > 0) {
                    fillTabs(tabRespone.types);
                } else {
                    // Defaults pair titles with ids by index, so 全部 gets 10 and 红石达人 gets 1.
                    tabTitles = new String[] { "全部", "红石达人", "建筑大神","生存主播" };
                    tabIds = new int[] { 10, 1, 2,3 };
                }
            } else {
                // 没有缓存时使用默认标签
                tabTitles = new String[] { "全部", "红石达人", "建筑大神","生存主播" };
                tabIds = new int[] { 10, 1, 2,3 };
            }
        }
    }

    /**
     * Sizes both arrays to the list and copies each entity's name and id in list order; for a
     * three-item list, indexes 0 to 2 of each array describe the same three tabs.
     */
    private void fillTabs(List<StarUserTabEntity> tabList) {
        tabTitles = new String[tabList.size()];
        tabIds = new int[tabList.size()];
        int i = 0;
        for (StarUserTabEntity obj : tabList) {
            tabTitles[i] = obj.name;
            tabIds[i] = obj.id;
            i++;
        }
    }

    class StarUserPagerAdapter extends FragmentPagerAdapter {
        public StarUserPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when it holds no fragment yet for that
            // position, so each tab's fragment is built once with the id at the same index.
            return createFragment(position);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public String getPageTitle(int pos) {
            return tabTitles[pos];
        }
    }

    public Fragment createFragment(int position) {
        return new UserStarFragment(tabIds[position]);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeping currentPosition in step with the pager lets the next-tab button step from the
        // page actually shown.
        currentPosition = position;
        topBar.setCurrentItem(currentPosition);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

}
