/*
 * Shows one author's works as three swipeable article lists under a top tab bar. The author uid
 * comes from the fragment arguments, or from RuleApiBridge when the argument is absent or not
 * positive. buildTabs writes that uid into each tab's URL. The pager adapter reads the shared tabs
 * list live, so the list is rebuilt before the pager and top bar are set up. Each tab's type
 * decides whether the page is a comic fragment or a plain article list fragment.
 */
package com.duowan.groundhog.mctools.activity.headlines;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.DelayedHintFragment;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.compat.RuleApiBridge;
import com.selbezo.model.entity.HeadLineNewsTabs;
import com.selbezo.model.enums.McResourceHeadlineBarTypeEnums;

import java.util.ArrayList;

/** 作品资讯页：只暴露 3 个固定 tab（视频/漫画/小说 = 资讯 tab id {10,12,51}），
 *  URL 带 readwAuthor 参数。 */
public class ReadwWorksNewsFragment extends DelayedHintFragment implements ViewPager.OnPageChangeListener {

    /**
     * Shared by buildTabs, the adapter and the top bar. It is cleared and refilled on every
     * onActivityCreated, so it never holds duplicates.
     */
    private final ArrayList<HeadLineNewsTabs> tabs = new ArrayList<HeadLineNewsTabs>();
    private int tabCount;
    private Pager pagerAdapter;
    private MyHorizontalScrollView topBar;
    private CustomViewPager viewPager;
    private ImageButton navButton;
    private Activity activity;
    /**
     * Zero or below means no author was given; if the fallback lookup fails, the value can stay at
     * 0.
     */
    private long readwUid;

    /**
     * Passes the uid through the fragment arguments, so it survives recreation of the fragment.
     */
    public static ReadwWorksNewsFragment newInstance(long readwUid) {
        ReadwWorksNewsFragment f = new ReadwWorksNewsFragment();
        Bundle b = new Bundle();
        b.putLong("readwUid", readwUid);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tool_resource_main_activity, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            if (getArguments() != null) {
                readwUid = getArguments().getLong("readwUid", 0L);
            }
            // A failure of the fallback lookup is swallowed, and the uid keeps the value read from
            // the arguments.
            if (readwUid <= 0) {
                try {
                    readwUid = RuleApiBridge.uid();
                } catch (Throwable ignore) {
                }
            }
            activity = getActivity();
            if (activity == null) return;
            topBar = (MyHorizontalScrollView) getView().findViewById(R.id.top_bar);
            topBar.setVisibility(View.VISIBLE);
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Stretches the top bar to the full screen width in pixels, for example 1080 on a
            // display 1080 pixels wide.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dm.widthPixels, FrameLayout.LayoutParams.MATCH_PARENT);
            topBar.setLayoutParams(lp);
            viewPager = (CustomViewPager) getView().findViewById(R.id.detail_viewpager);
            navButton = (ImageButton) getView().findViewById(R.id.navTabbtn);
            if (navButton != null) navButton.setVisibility(View.GONE);

            buildTabs();

            // The adapter is made once and attached to each newly inflated pager, while the top bar
            // is set up again from the rebuilt list.
            if (pagerAdapter == null) {
                pagerAdapter = new Pager(getChildFragmentManager());
            }
            if (viewPager.getAdapter() == null) {
                viewPager.setAdapter(pagerAdapter);
                viewPager.setOnPageChangeListener(this);
                viewPager.setCurrentItem(0);
                // A limit equal to the tab count keeps all three pages alive, so switching tabs
                // does not recreate them.
                viewPager.setOffscreenPageLimit(tabs.size());
                viewPager.setCanScroll(true);
            }
            topBar.setup(activity, tabs.size(), null, tabs, viewPager, null, 0);
        } catch (Throwable t) {
            Log.e("READW", "作品资讯页[init]异常: " + t, t);
        }
    }

    /** 固定 3 个 tab：视频/漫画/小说，URL 带 readwAuthor 参数，type 决定 Pager 中使用的 fragment */
    private void buildTabs() {
        tabs.clear();
        tabs.add(newsTab("视频", "10"));
        tabs.add(newsTab("漫画", "12"));
        tabs.add(newsTab("小说", "51"));
        tabCount = tabs.size();
    }

    private HeadLineNewsTabs newsTab(String code, String typeCode) {
        HeadLineNewsTabs t = new HeadLineNewsTabs();
        t.setTitle(code);
        t.setCode(typeCode);
        // Only code "12" gets the Comic type; the other two get Artical, which Pager.getItem turns
        // into a list fragment.
        t.setType("12".equals(typeCode)
                ? McResourceHeadlineBarTypeEnums.Comic.getCode()
                : McResourceHeadlineBarTypeEnums.Artical.getCode());
        t.setShow(1);
        // For uid 42 and code "10" this gives /article/10-1-{pageNum}-20.html?readwAuthor=42, with
        // the {pageNum} placeholder kept as literal text.
        t.setUrl("/article/" + typeCode + "-1-{pageNum}-20.html?readwAuthor=" + readwUid);
        return t;
    }

    @Override
    public boolean onLoadHint(boolean hasHint) {
        // Returns true whatever hint state is passed in.
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int index) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private class Pager extends FragmentPagerAdapter {
        Pager(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            try {
                HeadLineNewsTabs tab = tabs.get(position);
                if (tab.getType() == McResourceHeadlineBarTypeEnums.Comic.getCode()) {
                    return HeadlinesComicFragment.newInstance(tab.getUrl());
                }
                return new HeadlinesListFragment(tab.getUrl());
            } catch (Throwable t) {
                Log.e("READW", "作品资讯页[getItem]异常: " + t, t);
                // If building the page throws, a list on a fixed URL without the readwAuthor
                // parameter is returned in its place.
                return new HeadlinesListFragment("/article/13-1-{pageNum}-20.html");
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            try {
                return tabs.get(position).getTitle();
            } catch (Throwable t) {
                // An out-of-range position gives an empty title instead of an exception.
                return "";
            }
        }
    }
}
