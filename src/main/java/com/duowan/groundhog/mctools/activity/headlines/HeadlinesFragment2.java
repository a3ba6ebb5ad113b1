/*
 * Hosts a tabbed headline screen: a ViewPager with one child fragment per tab and a horizontal bar
 * of tab titles. Tabs are resolved lazily: when onLoadHint is called with isSoft false,
 * setupViewPager loads the tab list from the process-wide cache, a stored file or a bundled asset,
 * and creates the pager adapter once. createFragment turns each tab's code and type into a
 * fragment class, and onPageSelected keeps the bar and the static currentTabIndex in step and logs
 * a statistics event. The tab list is saved in the instance state and restored when the fragment
 * is recreated.
 */
package com.duowan.groundhog.mctools.activity.headlines;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.DelayedHintFragment;
import com.duowan.groundhog.mctools.activity.video.VideoHeadlinesFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.model.entity.HeadLineNewsTabs;
import com.selbezo.model.entity.HeadLineNewsTabsRespone;
import com.selbezo.model.enums.McResourceHeadlineBarTypeEnums;
import com.selbezo.model.enums.McResourceHeadlineUmengEnums;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.StatisticsUtil;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HeadlinesFragment2 extends DelayedHintFragment implements ViewPager.OnPageChangeListener {
    private final String tag = "HeadlinesFragment";
    private CustomViewPager tabViewPager;
    private MyHorizontalScrollView topBar;
    private Activity activity;
    /**
     * Tabs currently shown, copied from MyApplication.tabList by loadTabs or restored from saved
     * state; createFragment and the adapter titles index into it.
     */
    public List<HeadLineNewsTabs> tabs = new ArrayList<HeadLineNewsTabs>();
    /**
     * Page count reported by the adapter; stays 0 until loadTabs finds tabs.
     */
    private int tabCount;
    private TabPagerAdapter pagerAdapter;
    /**
     * Width in dp kept free beside the title bar for the nav button while there are no tabs.
     */
    private int topBarPaddingDp = 30;
    /**
     * Static, so it is shared by every instance; written by onPageSelected and read by the nav
     * button.
     */
    public static int currentTabIndex = 0;
    private ImageButton navButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tool_resource_main_activity, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        topBar = (MyHorizontalScrollView) getView().findViewById(R.id.top_bar);
        topBar.setVisibility(View.VISIBLE);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The bar starts at screen width minus 30 dp; fitNav later widens it to full width once
        // tabs exist.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dm.widthPixels - DensityUtil.dip2px(activity, topBarPaddingDp), FrameLayout.LayoutParams.MATCH_PARENT);
        topBar.setLayoutParams(lp);
        tabViewPager = (CustomViewPager) getView().findViewById(R.id.detail_viewpager);
        try {
            // Saved tabs are restored only into an empty list; loadTabs replaces them with the
            // current tab list when it runs.
            if (savedInstanceState != null && tabs.size() == 0) {
                List<HeadLineNewsTabs> readTitles = (List<HeadLineNewsTabs>) savedInstanceState.getSerializable("topBarList");
                if (readTitles != null && readTitles.size() > 0) {
                    tabs.addAll(readTitles);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        navButton = (ImageButton) getView().findViewById(R.id.navTabbtn);
        navButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The nav button moves the pager one page past the current index.
                if (currentTabIndex < tabCount) {
                    tabViewPager.setCurrentItem(currentTabIndex + 1);
                }
            }
        });
        navButton.setVisibility(View.VISIBLE);
        fitNav();
    }

    @Override
    public boolean onLoadHint(boolean isSoft) {
        // Soft hints are accepted without loading; any failure while setting up the pager is
        // swallowed and the hint still counts as handled.
        if (isSoft) {
            return true;
        }
        try {
            setupViewPager();
        } catch (Throwable t) {
        }
        return true;
    }

    private void setupViewPager() throws Throwable {
        loadTabs();
        // The adapter is built only on the first call; later calls just reload tabs, and loadTabs
        // then refreshes the existing adapter.
        if (pagerAdapter == null) {
            pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
            tabViewPager.setAdapter(pagerAdapter);
            tabViewPager.setOnPageChangeListener(this);
            //Select the first tabs.
            tabViewPager.setCurrentItem(0);
            // The offscreen limit equals the tab count, so every tab's fragment stays alive once
            // it has been created.
            tabViewPager.setOffscreenPageLimit(tabs.size());
            tabViewPager.setCanScroll(true);
        }

        HeadlineNavigator.getInstance().getReadTitles();

    }

    /**
     * Tab sources, in order: the process-wide MyApplication.tabList, then the headline_tabs
     * file in app storage, then the bundled headlines_bar.txt asset. A cached list or stored text
     * is used only if it contains both the "headline" and "novel" codes.
     */
    public void loadTabs() throws Throwable {
        try {
            File f = new File(activity.getFilesDir().getPath() + File.separator + "headline_tabs");
            String newstr = FileUtil.readString(f);
            // A cached list that lacks the "headline" or "novel" code is cleared so it gets
            // rebuilt from stored or bundled text.
            if (MyApplication.tabList.size() > 0 && !isNavUsable()) {
                MyApplication.tabList.clear();
            }
            if (MyApplication.tabList.size() == 0) {
                // Stored text is checked by a substring search for the quoted codes, not by
                // parsing; text that fails the check is dropped so the asset is used.
                if (!StringUtil.isEmpty(newstr) && !isTabsUsable(newstr)) {
                    newstr = "";
                }
                // Fall back to the bundled tab list
                if (StringUtil.isEmpty(newstr)) {
                    InputStream is = null;
                    try {
                        is = activity.getResources().getAssets().open("headlines_bar.txt");
                        // The whole asset is read into one buffer whose size comes from
                        // available().
                        int length = is.available();
                        byte[] buffer = new byte[length];
                        is.read(buffer);
                        newstr = new String(buffer);

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception e) {
                            }
                        }
                    }

                }

                if (!StringUtil.isEmpty(newstr) && MyApplication.tabList.size() == 0) {
                    try {

                        // Version code of the installed com.mojang.minecraftpe, compared with each
                        // tab's own versionCode below.
                        int versionCode = McInstallInfoUtil.getVersionCode(activity, "com.mojang.minecraftpe");
                        Gson gson = new Gson();
                        java.lang.reflect.Type tlistMyHomeItem = new TypeToken<HeadLineNewsTabsRespone>() {
                        }.getType();
                        HeadLineNewsTabsRespone response = gson.fromJson(newstr, tlistMyHomeItem);
                        if (response != null && response.getNewsTabs() != null && response.getNewsTabs().getItem() != null && response.getNewsTabs().getItem().size() > 0) {
                            // The cache is cleared before it is filled, and only when the response
                            // actually holds items.
                            MyApplication.tabList.clear();
                            for (HeadLineNewsTabs tab : response.getNewsTabs().getItem()) {
                                // A tab is kept only if show is 1 and it has no versionCode or the
                                // installed version is higher: a tab marked 870 appears at 871 but
                                // not at 870.
                                if (tab.getShow() == 1 && (tab.getVersionCode() == null || versionCode > tab.getVersionCode().intValue())) {
                                    MyApplication.tabList.add(tab);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (MyApplication.tabList.size() > 0) {
                // With extra tabs disabled, tabs coded "mh" and "zb" are removed from the shared
                // cache itself, so later instances also lack them until the cache is rebuilt.
                if (!SettingsStore.isExtraTabsEnabled(activity)) {
                    List<HeadLineNewsTabs> list = new ArrayList<HeadLineNewsTabs>();
                    for (HeadLineNewsTabs tab : MyApplication.tabList) {
                        if (("mh").equals(tab.getCode()) || ("zb").equals(tab.getCode())) {
                            list.add(tab);
                        }
                    }
                    MyApplication.tabList.removeAll(list);
                }

                tabs.clear();
                tabs.addAll(MyApplication.tabList);

                tabCount = tabs.size();
                int navCount = getNavCount(tabs.size());
                if (navCount > 0) {
                    // Title width is set before setup so the bar lays out its items at that width.
                    topBar.READW_setItemWidth(getItemWidth());
                    topBar.setup(activity, navCount, null, tabs, tabViewPager, null, 0);
                    fitNav();
                }
            }

            // Lets an existing pager pick up the new tabCount and titles.
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the cached list holds both a "headline" and a "novel" tab; null entries and
     * null codes are skipped.
     */
    private boolean isNavUsable() {
        boolean isHeadLineCode = false;
        boolean isNovelCode = false;
        for (int i = 0; i < MyApplication.tabList.size(); i++) {
            HeadLineNewsTabs tab = MyApplication.tabList.get(i);
            if (tab != null && tab.getCode() != null) {
                if (("headline").equals(tab.getCode())) {
                    isHeadLineCode = true;
                } else if (("novel").equals(tab.getCode())) {
                    isNovelCode = true;
                }
            }
        }
        return isHeadLineCode && isNovelCode;
    }

    private boolean isTabsUsable(String jsonStr) {
        if (jsonStr == null || jsonStr.length() == 0) {
            return false;
        }

        return jsonStr.contains("\"headline\"") && jsonStr.contains("\"novel\"");
    }

    private int getNavCount(int navCount) {
        return navCount;
    }

    /**
     * One fifth of the screen width, but never below 58 dp in pixels: 1080 px at density 3 gives
     * 216 (minimum 174), while 320 px at density 2 gives 116. Returns 0 if the metrics cannot be
     * read.
     */
    private int getItemWidth() {
        int itemWidth = 0;
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            itemWidth = dm.widthPixels / 5;
            int minWidth = (int) (58 * dm.density + 0.5f);
            if (itemWidth <= minWidth) {
                itemWidth = minWidth;
            }
        } catch (Throwable t) {
        }

        return itemWidth;
    }

    /**
     * With tabs, the bar takes the full screen width and the nav button is hidden; without tabs,
     * 30 dp is left for the button, which is shown.
     */
    private void fitNav() {
        try {
            if (topBar == null) {
                return;
            }
            boolean getLeft = (tabs != null && tabs.size() > 0);
            ViewGroup.LayoutParams lp = topBar.getLayoutParams();
            if (lp != null) {
                lp.width = (getResources().getDisplayMetrics().widthPixels - (getLeft ? 0 : DensityUtil.dip2px(getActivity(), topBarPaddingDp)));
                topBar.setLayoutParams(lp);
            }
            if (navButton != null) {
                navButton.setVisibility(getLeft ? View.GONE : View.VISIBLE);
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved only when non-empty; the cast works because the field holds an ArrayList.
        if (tabs.size() > 0) {
            outState.putSerializable("topBarList", (Serializable) tabs);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * The "sp" code is checked first, whatever the tab's type; after that the type picks the
     * fragment class. A type that matches none of these yields null, as does an empty tab list.
     */
    public Fragment createFragment(int pageIndex) {
        Fragment f = null;
        if (tabs.size() > 0) {
            HeadLineNewsTabs tab = tabs.get(pageIndex);
            if (tab.getCode().equals("sp")) {
                f = VideoHeadlinesFragment.newInstance(tab.getBannerUrl());
            }else if(tab.getType() == McResourceHeadlineBarTypeEnums.Artical.getCode() ){
                return new HeadlinesListFragment(tab.getUrl());
            }
            else if (tab.getType() == McResourceHeadlineBarTypeEnums.Banner.getCode()){
                return new HeadlinesFragment(tab.getUrl(), tab.getBannerUrl(), tab.getCode());
            }else if (tab.getType() == McResourceHeadlineBarTypeEnums.Project.getCode()){
                return new HeadlineListFragment(tab.getUrl());
            }
            else if (tab.getType() == McResourceHeadlineBarTypeEnums.Web.getCode()) {
                return new HeadlinesWebFragment(tab.getUrl(),tab.getBannerUrl(),false,tabViewPager);
            }
            else if(tab.getType() == McResourceHeadlineBarTypeEnums.Comic.getCode()){
                f = HeadlinesComicFragment.newInstance(tab.getUrl());
            }
            return f;
        }

        return f;
    }

    /**
     * FragmentPagerAdapter asks getItem only for positions that have no fragment yet; the page
     * count follows tabCount, not the size of tabs.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return createFragment(i);
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public String getPageTitle(int position) {
            try {
                if (tabs != null && tabs.size() > 0) {
                    return tabs.get(position).getTitle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPageSelected(int position) {
        // The page title is mapped through McResourceHeadlineUmengEnums; a mapped title "x" logs
        // the event "headline_x_click", and an empty mapping logs nothing.
        currentTabIndex = position;
        topBar.setCurrentItem(currentTabIndex);
        String title = pagerAdapter.getPageTitle(currentTabIndex);
        title = McResourceHeadlineUmengEnums.getTitle(title);
        if (StringUtil.isEmpty(title)) {
            return;
        }
        StatisticsUtil.onEvent(activity, "headline_" + title + "_click", (String) null);
    }
}
