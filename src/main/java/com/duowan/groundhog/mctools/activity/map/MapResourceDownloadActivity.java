/*
 * Shows map search or group results, chosen by the "type" extra. Type 1 builds a two-page pager
 * whose tab names come from the comma-separated map_search_title string, each page a
 * MapResourceFragment for the search text and title, and page changes move the top bar to match.
 * Any other type hides the top bar and adds one MapResourceFragment, filtered by title, search
 * content and group id, into the fragment container, reporting a user stat when a group id is
 * given.
 */
package com.duowan.groundhog.mctools.activity.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.map.resource.MapReadHistory;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.model.enums.McResourceBaseStartEnums;
import com.selbezo.util.StringUtil;

public class MapResourceDownloadActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener {

    private MyHorizontalScrollView topBar;

    private CustomViewPager viewPager;

    private MapPagerAdapter pagerAdapter;

    private MapResourceDownloadActivity self;

    private int currentPage = 0;
    private String[] tabNames;
    private String searchContent;
    private int resourceType;
    private String title;
    private String groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tool_resource_main_activity);

        topBar = (MyHorizontalScrollView) findViewById(R.id.top_bar);

        // The extra is read first as an int; if that yields -1 it is parsed from a string, so a
        // string "1" still gives type 1 and a missing or unparsable value stays -1.
        resourceType = getIntent().getIntExtra("type", -1);
        if (resourceType == -1) {
            resourceType = StringUtil.parseIntOrDefault(getIntent().getStringExtra("type"), -1);
        }

        searchContent = getIntent().getStringExtra("searchContent");
        groupId = getIntent().getStringExtra("groupId");
        title = getIntent().getStringExtra("title");
        setTitleText(title);

        // Both the 2 passed to topBar.setup and the adapter's count assume two entries in this
        // list.
        tabNames = getResources().getString(R.string.map_search_title).split(",");

        self = this;

        if (resourceType == 1) {
            viewPager = (CustomViewPager) findViewById(R.id.detail_viewpager);
            topBar.setup(self, 2, tabNames,
                    viewPager);

            pagerAdapter = new MapPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(this);
            viewPager.setCurrentItem(0);
            // With only two pages, a limit of 2 keeps both fragments alive while swiping.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setCanScroll(true);
        } else {
            try {

                // Integer.valueOf throws on a non-numeric groupId; the catch below then skips the
                // rest of this block, so the fragment is never added.
                if (groupId != null) {
                    hideActionBar();
                    GameUtils.reportUserStat(self, 1, Integer.valueOf(groupId), 110, 1, null);
                }

                topBar.setVisibility(View.GONE);
                findViewById(R.id.fragment).setVisibility(View.VISIBLE);
                MapResourceFragment fragment = new MapResourceFragment("", "", title, searchContent, null, groupId);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.fragment, fragment);
                fragmentTransaction.commit();
                // No pager sets the user-visible hint for this fragment, so it is set here right
                // after the commit.
                fragment.setUserVisibleHint(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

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
        // Keeps the top bar in step when the user swipes between pages.
        currentPage = position;
        topBar.setCurrentItem(currentPage);
    }

    class MapPagerAdapter extends FragmentPagerAdapter {
        final MapResourceDownloadActivity activity;

        public MapPagerAdapter(FragmentManager fm) {
            super(fm);
            activity = MapResourceDownloadActivity.this;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            // Page 0 passes no start code and true; page 1 passes the dl code and false; getCount
            // limits positions to these two.
            if (position == 0) {
                fragment = new MapResourceFragment(searchContent, "", title, "", null, true);
            } else if (position == 1) {
                fragment = new MapResourceFragment(searchContent, "", title,
                        "", String.valueOf(McResourceBaseStartEnums.dl.getCode()), false);
            }
            return fragment;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched again on every resume so that returning to this screen reloads the read-history
        // records.
        MapReadHistory.getInstance().getRecords();
    }

}
