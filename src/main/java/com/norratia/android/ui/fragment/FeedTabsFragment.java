/*
 * Shows a row of feed tabs above a swipeable pager and fetches the tab list in the background.
 * onCreateView wires up the tab strip, pager and error panel, then loadFeeds starts a
 * FeedTabsTask, which calls back onFeedsLoaded or onFeedsError. On success each returned feed
 * becomes a FeedTab, and FeedPagerAdapter builds one list fragment per tab. On failure an error
 * panel with a retry button appears. One ScrollTranslationListener is shared by the tab strip and
 * every page, so scrolling a page slides the strip in or out. A fetch cut off by onPause starts
 * again in onResume.
 */
package com.norratia.android.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.FeedInfoModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.request.FeedType;
import com.norratia.android.ui.tasks.FeedTabsTask;
import com.norratia.android.ui.feed.ScrollTranslationListener;
import com.norratia.android.ui.helpers.UrlBuilder;
import com.norratia.android.ui.views.CustomViewPager;
import com.norratia.android.ui.views.SlidingTabLayout;

import app.media.util.MediaUtils;
import lib.ui.base.fragment.ContentFragment;
import lib.ui.base.fragment.ContentManager;
import lib.ui.base.fragment.ContentPagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class FeedTabsFragment extends ContentFragment implements FeedTabsTask.FeedTabsListener {
    /**
     * Read once when the class loads. It is the distance the tab strip slides, and also the top
     * margin of each page's pull bar, so the strip does not cover the bar.
     */
    private static final int tabBarHeight;
    private ViewGroup root;
    private SlidingTabLayout tabLayout;
    private CustomViewPager viewPager;
    private ViewGroup errorLayout;
    /**
     * Kept across view recreation: onCreateView reuses it and points it at the new tab strip.
     */
    private ScrollTranslationListener tabHider;
    /**
     * Replaced with a fresh list on each successful load, not appended to.
     */
    private ArrayList<FeedTab> feedTabs;
    private FeedPagerAdapter pagerAdapter;
    private FeedTabsTask feedTabsTask;
    /**
     * Set when onPause cancels an unfinished fetch; onResume then starts a new one.
     */
    private boolean reloadOnResume;

    public FeedTabsFragment() {
        this.tabHider = null;
        this.feedTabs = new ArrayList<FeedTab>();
    }

    /**
     * Needs root and errorLayout, so it can run only after onCreateView. It clears the resume flag
     * so a later pause can set it again, hides any earlier error, and keeps the task so onPause
     * can cancel it.
     */
    private void loadFeeds() {
        this.reloadOnResume = false;
        this.errorLayout.setVisibility(View.GONE);
        UrlBuilder.showLoading(this.root);
        (this.feedTabsTask = new FeedTabsTask(this)).execute(new Void[0]);
    }

    @Override
    @SuppressLint({ "ClickableViewAccessibility" })
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        this.root = (ViewGroup)layoutInflater.inflate(MediaUtils.getResourceId("layout", "z_norratia_fragment_videos"), viewGroup, false);
        this.tabLayout = (SlidingTabLayout)this.root.findViewById(MediaUtils.getResourceId("id", "videos_fragment_tabs"));
        this.viewPager = (CustomViewPager)this.root.findViewById(MediaUtils.getResourceId("id", "videos_fragment_pager"));
        this.errorLayout = (ViewGroup)this.root.findViewById(MediaUtils.getResourceId("id", "feed_list_error"));
        this.tabLayout.setTabItemTextSize(MediaUtils.getDimenResource("norratiaSubTabItemTextSize"));
        // A retained instance already has a listener; pointing it at the new strip avoids a second
        // listener that would still move the old one.
        if (this.tabHider == null) {
            this.tabHider = new ScrollTranslationListener(this.tabLayout, FeedTabsFragment.tabBarHeight);
        }
        else {
            this.tabHider.setTranslatedView(this.tabLayout);
        }
        // Kept hidden until feeds arrive; onFeedsLoaded resets the translation.
        this.tabHider.translateOut();
        this.tabLayout.setTabStripHider(this.tabHider);
        this.loadFeeds();
        return this.root;
    }

    @Override
    public final void onFeedsError(final StatusModel statusModel) {
        // Cleared so that onPause does not try to cancel a task that has finished.
        this.feedTabsTask = null;
        Norratia.NorratiaLogger.log("Something went wrong when trying to fetch the list of feeds.");
        if (statusModel != null) {
            Norratia.NorratiaLogger.log("  code: " + statusModel.status_code);
            Norratia.NorratiaLogger.log("  reason: " + statusModel.status_reason);
        }
        UrlBuilder.hideLoading(this.root);
        ((TextView)this.errorLayout.findViewById(MediaUtils.getResourceId("id", "feed_list_error_message"))).setText(MediaUtils.getStringResource("norratiaErrorGettingFeeds"));
        final FeedTabsFragment fragment = this;
        ((Button)this.errorLayout.findViewById(MediaUtils.getResourceId("id", "try_again_button"))).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                fragment.loadFeeds();
            }
        });
        this.errorLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onFeedsLoaded(final List<FeedInfoModel> list) {
        // A new list each time; the earlier adapter keeps its own list.
        this.feedTabs = new ArrayList<FeedTab>();
        this.feedTabsTask = null;
        UrlBuilder.hideLoading(this.root);
        // Every server feed becomes a CUSTOM tab, in the order returned. An empty list gives a
        // pager with no pages, and a null list would throw here.
        for (final FeedInfoModel feedInfoModel : list) {
            this.feedTabs.add(new FeedTab(FeedType.CUSTOM, feedInfoModel));
        }
        // A new adapter is built for each load. The shared tabHider lets scrolling on any page
        // move the tab strip.
        this.pagerAdapter = new FeedPagerAdapter(this.getContentManager(), this.feedTabs, this.tabHider);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.tabLayout.setViewPager(this.viewPager);
        this.tabHider.resetTranslation();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Only an unfinished task is non-null here, because both callbacks clear the field.
        if (this.feedTabsTask != null) {
            this.feedTabsTask.detachListener();
            this.feedTabsTask.cancel(true);
            // The unfinished request is started again on resume.
            this.feedTabsTask = null;
            this.reloadOnResume = true;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // root is null if the view was never built, and loadFeeds needs it.
        if (this.reloadOnResume && this.root != null) {
            this.loadFeeds();
        }
    }

    static {
        tabBarHeight = MediaUtils.getDimenResource("norratiaSubTabbarHeight");
    }

    /**
     * Builds one page fragment per FeedTab from the list it is given and shares the fragment's tab
     * hider with every page.
     */
    static final class FeedPagerAdapter extends ContentPagerAdapter
    {
        private ArrayList<FeedTab> tabs;
        private ScrollTranslationListener tabHider;

        public FeedPagerAdapter(final ContentManager contentManager, final ArrayList<FeedTab> tabs, final ScrollTranslationListener tabHider) {
            super(contentManager);
            this.tabs = tabs;
            this.tabHider = tabHider;
        }

        @Override
        public final ContentFragment getItem(final int position) {
            final FeedTab feedTab = this.tabs.get(position);
            Object fragment = null;
            // The feed with id my_feed_game_feed gets a VideoListFragment. Any other feed gets a
            // VideoListFragment2, which shows an empty-feed message only for my_likes_game_feed.
            // Both kinds get the tab bar height as their pull bar margin and report scrolling to
            // the tab hider.
            if (feedTab.feedInfo.id.equals("my_feed_game_feed")) {
                fragment = new VideoListFragment(feedTab.feedInfo);
                ((VideoListFragment)fragment).setFeedListener(this.tabHider);
                ((VideoListFragment)fragment).setPullBarTopMargin(FeedTabsFragment.tabBarHeight);
            }
            else {
                fragment = new VideoListFragment2(feedTab.feedType, feedTab.feedInfo, feedTab.feedInfo.id.equals("my_likes_game_feed"));
                ((VideoListFragment2)fragment).setScrollListener(this.tabHider);
                ((VideoListFragment2)fragment).setPullBarTopMargin(FeedTabsFragment.tabBarHeight);
            }
            return (ContentFragment)fragment;
        }

        @Override
        public final CharSequence getPageTitle(final int position) {
            // Locale.ENGLISH keeps upper-casing the same whatever the device language, so for
            // example 'i' does not become a dotted capital under Turkish rules.
            return this.tabs.get(position).feedInfo.name.toUpperCase(Locale.ENGLISH);
        }

        @Override
        public final int getCount() {
            return this.tabs.size();
        }
    }

    /**
     * Pairs a feed's type with its server info. When the constructor ends, both fields hold its
     * arguments.
     */
    static final class FeedTab
    {
        public FeedType feedType;
        public FeedInfoModel feedInfo;

        public FeedTab(final FeedType feedType, final FeedInfoModel feedInfo) {
            this.feedType = FeedType.RECENT;
            this.feedInfo = new FeedInfoModel(MediaUtils.getStringResource("norratiaRecent"), null, null);
            this.feedType = feedType;
            this.feedInfo = feedInfo;
        }
    }
}
