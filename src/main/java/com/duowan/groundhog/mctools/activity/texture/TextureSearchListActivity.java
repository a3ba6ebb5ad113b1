/*
 * Shows either texture search results or a tagged texture list, chosen by the type extra. With
 * type 1, it pages between two TextureListFragment tabs through a ViewPager tied to a scrolling
 * top bar and keeps the bar in step when a page is selected. Any other type hides the bar and adds
 * a single TextureListFragment for the group into the fragment container. Intent extras supply the
 * search text, group id and title.
 */
package com.duowan.groundhog.mctools.activity.texture;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.model.enums.McResourceBaseStartEnums;
import com.selbezo.util.StringUtil;

public class TextureSearchListActivity extends BaseActionBarActivity implements
        ViewPager.OnPageChangeListener {

    private String searchContent;
    private Activity activity;
    private int type;
    private String groupId;
    private String title;
    private String[] titles;
    private TextureSearchPagerAdapter pagerAdapter;
    private MyHorizontalScrollView topBar;
    private CustomViewPager viewPager;

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the top bar's highlighted tab in step when the page changes by swiping.
        topBar.setCurrentItem(position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tool_resource_main_activity);
        activity = this;
        // type may arrive as an int extra or as a string extra; the string form is parsed with -1
        // as its default, and any value other than 1 takes the tag-list branch.
        type = getIntent().getIntExtra("type", -1);
        if (type == -1) {
            type = StringUtil.parseIntOrDefault(getIntent().getStringExtra("type"), -1);
        }
        searchContent = getIntent().getStringExtra("searchContent");
        groupId = getIntent().getStringExtra("groupId");
        title = getIntent().getStringExtra("title");
        setTitleText(title);
        // Tab titles come from a single comma-separated string resource, and the bar is set up for
        // two tabs to match the pager's count of 2.
        titles = getResources().getString(R.string.map_search_title).split(",");
        topBar = (MyHorizontalScrollView) findViewById(R.id.top_bar);
        if (type == 1) {
            // 搜索结果列表页
            findViewById(R.id.fragment).setVisibility(View.GONE);
            viewPager = (CustomViewPager) findViewById(R.id.detail_viewpager);
            topBar.setup(activity, 2, titles, viewPager);
            pagerAdapter = new TextureSearchPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(this);
            viewPager.setCurrentItem(0);
            // With only two pages, a limit of 2 keeps both fragments alive while the user switches
            // between them.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setCanScroll(true);
        } else {// 资源标签列表
            if (groupId != null) {
                hideActionBar();
                // groupId must be a decimal integer here, since Integer.parseInt throws otherwise
                // and onCreate does not catch it.
                GameUtils.reportUserStat(activity, 1, Integer.parseInt(groupId), 110, 1, null);
            }
            topBar.setVisibility(View.GONE);
            findViewById(R.id.fragment).setVisibility(View.VISIBLE);
            TextureListFragment fragment = new TextureListFragment("", "", title, searchContent, null, groupId);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, fragment).commit();
            // Visibility is set by hand because this fragment is added directly rather than
            // through a pager.
            fragment.setUserVisibleHint(true);
        }
    }

    class TextureSearchPagerAdapter extends FragmentPagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        public TextureSearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Tab 0 passes a null code and true; tab 1 passes the dl base-start code as a string
            // and false. Positions past 1 return null, but getCount never asks for them.
            if (position == 0) {
                return new TextureListFragment(searchContent, "", title, "", null, true);
            } else if (position == 1) {
                return new TextureListFragment(searchContent, "", title, "", McResourceBaseStartEnums.dl.getCode() + "", false);
            }

            return null;
        }
    }

}
