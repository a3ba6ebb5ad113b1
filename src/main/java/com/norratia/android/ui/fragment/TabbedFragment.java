/*
 * Hosts a tab bar over a view pager whose pages depend on mode. Mode 0 gives ShareFragment,
 * FeedTabsFragment and ProfileVideosFragment pages, mode 1 gives FeedTabsFragment and
 * ProfileVideosFragment, and any other mode gives none. The pager adapter records each page it
 * creates in the static fragments array by position. onTabSelected reads that array to scroll the
 * current page's grid to the top when its tab is selected again. The tab bar is registered as an
 * auth listener in onCreateView and removed in onDestroyView, and mode and current tab are saved
 * in onSaveInstanceState for recreation.
 */
package com.norratia.android.ui.fragment;

import android.support.v4.app.Fragment;

import android.support.v4.app.FragmentPagerAdapter;

import android.support.v4.app.FragmentManager;

import lib.ui.base.fragment.ContentFragment;

import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norratia.android.Norratia;
import com.norratia.android.ui.feed.KeyboardLayoutListener;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.views.CustomViewPager;
import com.norratia.android.ui.views.NorratiaTabBar;
import com.norratia.android.ui.views.PullToRefreshGridView;
import com.norratia.android.ui.views.SlidingTabLayout;

import app.media.util.MediaUtils;

import java.util.Locale;

public final class TabbedFragment extends ContentFragment implements SlidingTabLayout.OnTabSelectedListener {
    private View rootView;
    private CustomViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private NorratiaTabBar tabBar;
    private KeyboardLayoutListener tabLayoutListener;

    private int mode;
    private int tabIndex = 0;

    /**
     * Static, so one array is shared by every instance and by TabPagerAdapter. getItem writes it,
     * onTabSelected reads it and onDestroyView clears it.
     */
    private static SparseArray<ContentFragment> fragments = new SparseArray<ContentFragment>();
    /**
     * Counts completed setup stages so the error log shows how far onCreateView got.
     */
    private int initStep;

    public TabbedFragment() {

    }

    /**
     * Takes mode and tab index from saved state, or only mode from the intent extras (tab 0). Any
     * exception is logged with initStep and getHostActivity().finish() is called. rootView is then returned as
     * far as it was set, possibly null.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            initStep = 0;
            // The view returned by the base class is not used.
            super.onCreateView(inflater, container, savedInstanceState);
            if (savedInstanceState != null) {
                mode = savedInstanceState.getInt("mode", 0);
                tabIndex = savedInstanceState.getInt("tab_index", 0);
            } else {
                // Without saved state, only mode is read and the tab index stays 0. Missing extras
                // throw and reach the catch block.
                mode = getHostActivity().getIntent().getExtras().getInt("mode", 0);
            }

            initStep++;
            int layoutId = MediaUtils.getResourceId("layout", "z_norratia_fragment_tab");

            initStep++;
            rootView = inflater.inflate(layoutId, container, false);

            initStep++;
            tabBar = new NorratiaTabBar(this, rootView, mode, tabIndex);

            rootView.findViewById(MediaUtils.getResourceId("id", "tabbar_back")).setOnClickListener(UrlBuilder.createBackListener());

            initStep++;
            pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), mode);

            initStep++;
            viewPager = (CustomViewPager) rootView.findViewById(MediaUtils.getResourceId("id", "pager"));

            initStep++;
            // Keeps two pages on each side alive, so with at most three pages every page stays
            // created.
            viewPager.setOffscreenPageLimit(2);

            initStep++;
            viewPager.setAdapter(pagerAdapter);
            // Registered here and removed in onDestroyView, so each created view adds the tab bar
            // once.
            Norratia.getAuthCenter().addAuthListener(tabBar);
            tabBar.setViewPager(viewPager);
            tabBar.setOnTabSelectedListener(this);
            viewPager.setCurrentItem(tabIndex);
            // KeyboardLayoutListener is registered once per created view, and only on API 11
            // and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                tabLayoutListener = new KeyboardLayoutListener(rootView);
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(tabLayoutListener);
            }
            // A new array replaces the shared one and drops entries from earlier instances.
            fragments = new SparseArray<ContentFragment>();
        } catch (Exception e) {
            Norratia.Logger.logWithTag("NorratiaActivity", "There was an error in onCreate, progress = " + initStep);
            e.printStackTrace();
            getHostActivity().finish();
        }
        return rootView;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putInt("mode", mode);
        // Saves the pager's current page, not the initial tabIndex, so a recreated view opens on
        // the tab last shown.
        outState.putInt("tab_index", viewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onDestroyView() {
        // Unregisters the tab bar and empties the page map before the view is torn down.
        Norratia.getAuthCenter().removeAuthListener(tabBar);
        fragments.clear();
        tabBar.cleanUp();
        super.onDestroyView();
    }

    @Override
    public final void onTabSelected(int position) {
        // scroll to top of selected videoList
        if (position == viewPager.getCurrentItem()) {
            // Only reselecting the tab already shown has an effect. A missing entry or another
            // page type is ignored.
            ContentFragment fragment = fragments.get(position);

            if (fragment instanceof VideoListFragment2) {
                VideoListFragment2 videoListFragment = (VideoListFragment2) fragment;
                PullToRefreshGridView videoList = videoListFragment.listView;
                if (videoList != null) {
                    videoList.setSelection(0);
                }
            } else if (fragment instanceof ProfileVideosFragment) {
                ProfileVideosFragment profileFrag = (ProfileVideosFragment) fragment;
                PullToRefreshGridView videoList = profileFrag.videoList;
                if (videoList != null) {
                    videoList.setSelection(0);
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    /**
     * Static nested, so it reaches the outer class only through the static fragments array.
     */
    public static final class TabPagerAdapter extends FragmentPagerAdapter {
        private int tabMode = 0;

        public TabPagerAdapter(FragmentManager fragmentManager, int mode) {
            super(fragmentManager);
            this.tabMode = mode;
        }

        @Override
        public final ContentFragment getItem(int position) {
            // A position outside the mode's range returns null, and that null is also recorded.
            ContentFragment frag = null;

            if (tabMode == 0) {
                switch (position) {
                    case 0:
                        frag = new ShareFragment();
                        break;
                    case 1:
                        frag = new FeedTabsFragment();
                        break;
                    case 2:
                        frag = new ProfileVideosFragment(null);
                        break;
                }
            } else if (tabMode == 1) {
                switch (position) {
                    case 0:
                        frag = new FeedTabsFragment();
                        break;
                    case 1:
                        frag = new ProfileVideosFragment(null);
                        break;
                }
            }

            fragments.put(position, frag);
            return frag;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            String title = null;

            if (tabMode == 0) {
                switch (position) {
                    case 0:
                        title = MediaUtils.getStringResource("norratiaShare");
                        break;
                    case 1:
                        // Passes a count of 1000 to pick the string's plural form.
                        title = MediaUtils.getQuantityString("norratiaVideosSansCount", 1000, 1000L);
                        break;
                    case 2:
                        title = MediaUtils.getStringResource("norratiaProfile");
                        break;
                }
            } else if (tabMode == 1) {
                switch (position) {
                    case 0:
                        title = MediaUtils.getQuantityString("norratiaVideosSansCount", 1000, 1000L);
                        break;
                    case 1:
                        title = MediaUtils.getStringResource("norratiaProfile");
                        break;

                }
            }

            if (title != null) {
                // Locale.ENGLISH keeps uppercasing the same on every device locale, for example
                // avoiding Turkish's dotted capital I.
                title = title.toUpperCase(Locale.ENGLISH);
            }
            return title;
        }

        @Override
        public final int getCount() {
            // Matches the pages getItem creates: 3 for mode 0, 2 for mode 1 and 0 otherwise.
            int count = 0;

            if (tabMode == 0) {
                count = 3;
            } else if (tabMode == 1) {
                count = 2;
            }

            return count;
        }
    }
}
