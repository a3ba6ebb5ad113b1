/*
 * Base class for tabbed resource manager screens. A subclass first calls loadTabs, which builds
 * tabTitles from getTabNames and drops the recommend, expansion-pack and VIP tabs unless settings
 * config lists getBaseTypeId for them. It then calls setupTopBar and setupTabs to wire the title
 * bar, ViewPager and tab strip. ResourcePagerAdapter counts pages from tabTitles and gets each
 * page from createFragment; attachListener gives each fragment a callback that hides the header.
 * loadTabs registers the activity as a task-state listener, onDestroy removes it, and matching
 * state changes call refreshData.
 */
package com.duowan.groundhog.mctools.activity.resource;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.addon.AddonManagerActivity;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.codemao.CodemaoMainActivity;
import com.duowan.groundhog.mctools.activity.fragment.McResourceSearchActivity;
import com.duowan.groundhog.mctools.activity.listener.EditListVisibility;
import com.duowan.groundhog.mctools.activity.callback.ActivityCallback;
import com.duowan.groundhog.mctools.activity.map.MapManagerActivity;
import com.duowan.groundhog.mctools.activity.skin.SkinManagerActivity;
import com.duowan.groundhog.mctools.activity.texture.TextureManagerActivity;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.base.BaseApp;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.util.StatisticsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ResourceManagerActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener, BaseApp.TaskStateListener {

    private View topBar;
    private MyHorizontalScrollView tabScrollView;
    private ViewPager viewPager;
    /**
     * Set from saved state in onCreate and applied to the tab strip in setupTabs; stays 0 on a
     * fresh start.
     */
    private int currentIndex;

    private List<String> recommendIds;//推荐资源
    private List<String> addonIds;//拓展包
    private List<String> memberIds;//vip资源
    /**
     * Package-private so ResourcePagerAdapter can count pages. It is null until loadTabs runs, so
     * setupTabs and the adapter depend on loadTabs being called first.
     */
    List<String> tabTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("currentIndex", 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addStateListener call in loadTabs.
        MyApplication.getInstance().removeStateListener(this);
    }

    @Override
    public void onTaskStateChanged(int state, int oldState, int curState) {
        // Only state changes that matchesTaskState(0, state) accepts trigger refreshData.
        if (MyApplication.getInstance().matchesTaskState(0, state)) {
            refreshData();
        }
    }

    public abstract Fragment createFragment(String title);

    public abstract String[] getTabNames();
    public abstract void refreshData();
    public abstract int getBaseTypeId();

    /**
     * Fragments that implement ResourceCallback get this through attachListener; their callback
     * hides the top bar and collapses the resources.
     */
    protected ActivityCallback fragmentListener = new ActivityCallback() {
        @Override
        public void onCallback() {
            hideHeader();
        }
    };

    // 解析形如 [id-1],[id-0] 的配置，收集标记为 1 的 id
    private void parseIdList(String resource, List<String> recommendIds) {
        // Example: "[5-1], [7-0],8-1" is split on commas and trimmed. "[5-1]" loses its brackets
        // and splits to "5" and "1", so "5" is added. "[7-0]" has flag 0 and is skipped. "8-1" has
        // no brackets and is skipped. Entries with two dashes give three parts and are ignored.
        // The id part is not trimmed, so "[ 5-1]" adds " 5". Null input adds nothing, and the list
        // is appended to, never cleared.
        if (resource != null) {
            String[] lists = resource.split(",");
            for (String str : lists) {
                str = str.trim();
                if (str.startsWith("[") && str.endsWith("]")) {
                    String[] values = str.substring(1, str.length() - 1).split("-");
                    if (values.length == 2) {
                        String isRecommend = values[1].trim();
                        if (isRecommend.equals("1")) {
                            recommendIds.add(values[0]);
                        }
                    }
                }
            }
        }
    }

    /**
     * The adapter calls this each time it instantiates a page, so fragments the FragmentManager
     * reuses also get the callback.
     */
    public void attachListener(Fragment fragment, int position) {
        if (fragment instanceof ResourceCallback) {
            ((ResourceCallback) fragment).setCallback(fragmentListener);
        }
    }

    /**
     * Needs tabTitles from loadTabs. When a "more" button is passed, the strip is narrowed to
     * screen width minus 30dp, the button moves forward one page, and a text indent of 30 is
     * passed to the strip.
     */
    public void setupTabs(MyHorizontalScrollView tabScrollView, ViewPager viewPager, ImageButton more) {
        this.tabScrollView = tabScrollView;
        this.viewPager = viewPager;
        int textIndentIncrement = 0;
        if (more != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            tabScrollView.setLayoutParams(new FrameLayout.LayoutParams(dm.widthPixels - DensityUtil.dip2px(this, 30.0F), FrameLayout.LayoutParams.MATCH_PARENT));
            more.setVisibility(View.VISIBLE);
            textIndentIncrement = 30;
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = ResourceManagerActivity.this.viewPager.getCurrentItem();
                    if (index < tabTitles.size()) {
                        ResourceManagerActivity.this.viewPager.setCurrentItem(index + 1);
                    }
                }
            });
        }
        viewPager.setOnPageChangeListener(this);

        viewPager.setCurrentItem(0);
        // Keeping as many pages alive as there are tabs means no fragment is destroyed when the
        // user switches tabs.
        viewPager.setOffscreenPageLimit(tabTitles.size());
        if (viewPager instanceof CustomViewPager) {
            ((CustomViewPager) viewPager).setCanScroll(true);
        }
        viewPager.setAdapter(new ResourcePagerAdapter(this, getSupportFragmentManager()));
        tabScrollView.setVisibility(View.VISIBLE);
        // The strip shows at most five tabs at once; with seven titles, five are visible.
        tabScrollView.setup(this, Math.min(5, tabTitles.size()), tabTitles.toArray(new String[tabTitles.size()]), null, viewPager, null, textIndentIncrement);
        // Applies the index restored in onCreate.
        tabScrollView.setCurrentItem(currentIndex);
    }

    /**
     * Stores topBar, which the toggle listener and hideHeader show and hide. The search icon
     * passes the base type to the search screen. A second icon appears only for the script base
     * type when settings have not disabled it. initTopMenu runs last.
     */
    public void setupTopBar(String title, View topBar) {
        this.topBar = topBar;
        setTitleText(title);
        setResourceToggleListener(new EditListVisibility() {
            @Override
            public void onHide() {
                ResourceManagerActivity.this.topBar.setVisibility(View.GONE);
            }

            @Override
            public void onShow() {
                ResourceManagerActivity.this.topBar.setVisibility(View.VISIBLE);
            }
        });
        setRightIconAt(0, R.drawable.white_search_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ResourceManagerActivity.this, McResourceSearchActivity.class);
                intent.putExtra("baseTypeId", getBaseTypeId());
                startActivity(intent);
            }
        });
        if(getBaseTypeId()== McResourceBaseTypeEnums.Script.getCode()&&!SettingsStore.isCodemaoDisabled(this)){
            setRightIconAt(1, R.drawable.ic_codemao, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent =new Intent(ResourceManagerActivity.this, CodemaoMainActivity.class);
                    startActivity(intent);
                }
            });
        }


        initTopMenu(this.topBar);
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void initTopMenu(View parent) {}

    /**
     * Each optional tab is kept only when its config lists getBaseTypeId() as a decimal string
     * with flag 1. For example, base type 5 keeps the recommend tab only if the config has
     * "[5-1]". The filter uses getBaseTypeId(), not the parameter. This method also adds the
     * activity as a state listener.
     */
    public final void loadTabs(int baseTypeId) {
        tabTitles = new ArrayList<>();
        tabTitles.addAll(Arrays.asList(getTabNames()));
        recommendIds = new ArrayList<>();
        parseIdList(SettingsStore.getRecommendTabConfig(getApplicationContext()), recommendIds);
        if (tabTitles.contains("推荐") && !recommendIds.contains(String.valueOf(getBaseTypeId()))) {
            tabTitles.remove("推荐");
        }

        addonIds = new ArrayList<>();
        parseIdList(SettingsStore.getExpandPackageConfig(getApplicationContext()), addonIds);
        if (tabTitles.contains("拓展包") && !addonIds.contains(String.valueOf(getBaseTypeId()))) {
            tabTitles.remove("拓展包");
        }

        memberIds = new ArrayList<>();
        parseIdList(SettingsStore.getVipResourceConfig(getApplicationContext()), memberIds);
        if (tabTitles.contains("会员") && !memberIds.contains(String.valueOf(getBaseTypeId()))) {
            tabTitles.remove("会员");
        }

        MyApplication.getInstance().addStateListener(this);
    }

    public String getTabTitle(int position) {
        return tabTitles.get(position);
    }

    /**
     * Each open method clears one news-point flag in settings, logs an event, starts the target
     * manager with a fade, and finishes this activity.
     */
    public void openMapManager() {
        SettingsStore.setMapNewsPoint(this, false);
        StatisticsUtil.onEvent(this, "map_download_entrane", null);
        startActivity(new Intent(this, MapManagerActivity.class));
        overridePendingTransition(R.anim.faded_in, R.anim.faded_out);
        finish();
    }

    public void openAddonManager() {
        SettingsStore.setMapNewsPoint(this, false);
        StatisticsUtil.onEvent(this, "addon_download_entrane", null);
        startActivity(new Intent(this, AddonManagerActivity.class));
        overridePendingTransition(R.anim.faded_in, R.anim.faded_out);
        finish();
    }

    public void openSkinManager() {
        SettingsStore.setSkinNewsPoint(this, false);
        StatisticsUtil.onEvent(this, "skin_download_entrane", null);
        startActivity(new Intent(this, SkinManagerActivity.class));
        overridePendingTransition(R.anim.faded_in, R.anim.faded_out);
        finish();
    }

    public void openTextureManager() {
        SettingsStore.setTextureNewsPoint(this, false);
        StatisticsUtil.onEvent(this, "texture_download_entrane", null);
        startActivity(new Intent(this, TextureManagerActivity.class));
        overridePendingTransition(R.anim.faded_in, R.anim.faded_out);
        finish();
    }

    public void showRecommendTab() {
        // Expects the recommend tab at index 1. The title is read only after the null check on
        // viewPager.
        if (viewPager != null && "推荐".equals(getTabTitle(1))) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * @return true 表示显示推荐tab
     */
    public boolean isRecommendTabSelected() {
        // True when index 1 holds the recommend tab, whatever page is current.
        return viewPager != null && "推荐".equals(getTabTitle(1));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Any page change hides the header and keeps the tab strip in step with the pager.
        hideHeader();
        tabScrollView.setCurrentItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // tabScrollView is set only in setupTabs, so it may still be null here.
        if (tabScrollView != null) {
            outState.putInt("currentIndex", tabScrollView.getCurrentIndex());
        }
    }

    public void hideHeader() {
        // setupTopBar must have run first, because topBar is assigned only there.
        topBar.setVisibility(View.GONE);
        collapseResources();
    }
}
