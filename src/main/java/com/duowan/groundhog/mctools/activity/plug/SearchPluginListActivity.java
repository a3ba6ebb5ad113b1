/*
 * Shows plugin search or category results chosen by the "type" extra. Type 1 sets up a two-page
 * pager, newest and rank list, through TabPagerAdapter and a tab strip kept in step on page
 * changes. Any other type hides the tab strip and adds a single MapSearchDetailFragment to the
 * fragment container. In that case, a groupId also hides the action bar and reports a user
 * statistic. Title, search keyword, attribute id and group id all come from intent extras.
 */
package com.duowan.groundhog.mctools.activity.plug;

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

public class SearchPluginListActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener {
    private String[] titles;
    CustomViewPager viewPager;
    private String title;
    private String searchContent;
    private String attributeId;
    private TabPagerAdapter pagerAdapter;
    private MyHorizontalScrollView topBar;
    private int type;
    private Activity activity;
    private String groupId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tool_resource_main_activity);
        titles = new String[]{getResources().getString(R.string.newest), getResources().getString(R.string.rank_list)};
        activity = this;
        // The type is read as an int extra first; when absent it is parsed from a string extra,
        // and -1 remains when that fails too.
        type = getIntent().getIntExtra("type", -1);
        if (type == -1) {
            type = StringUtil.parseIntOrDefault(getIntent().getStringExtra("type"), -1);
        }
        attributeId = getIntent().getStringExtra("attributeId");//分类ID/属性ID
        searchContent = getIntent().getStringExtra("searchContent");//搜索关键字
        groupId = getIntent().getStringExtra("groupId");
        title = getIntent().getStringExtra("title");//标题
        setTitleText(title);
        topBar = (MyHorizontalScrollView) findViewById(R.id.top_bar);
        if (type == 1) {
            findViewById(R.id.fragment).setVisibility(View.GONE);
            viewPager = (CustomViewPager) findViewById(R.id.detail_viewpager);
            // The count 2 matches the two titles and TabPagerAdapter's page count.
            topBar.setup(activity, 2, titles, viewPager);
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(this);
            viewPager.setCurrentItem(0);
            // A limit of 2 keeps both pages alive while switching between them.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setCanScroll(true);
        } else {
            if (groupId != null) {
                hideActionBar();
                // Integer.valueOf throws for a non-numeric groupId, so this path needs a decimal
                // id.
                GameUtils.reportUserStat(activity,1, Integer.valueOf(groupId),110,1,null);
            }
            topBar.setVisibility(View.GONE);
            findViewById(R.id.fragment).setVisibility(View.VISIBLE);
            MapSearchDetailFragment fragment = new MapSearchDetailFragment("", attributeId, title, searchContent, null, groupId);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, fragment).commit();
            // No pager sets the visibility hint for this standalone fragment, so it is set by hand
            // after adding it.
            fragment.setUserVisibleHint(true);
        }
    }

    class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;
            if (position == 0) {
                // Page 0 passes no type id and true; page 1 passes the dl code as type id and
                // false. Any other position returns null, which getCount of 2 rules out.
                fragment = new MapSearchDetailFragment(searchContent, attributeId, title, "", null, true);
            } else if (position == 1) {
                int defaultVerisonId = McResourceBaseStartEnums.dl.getCode();
                String typeId = defaultVerisonId + "";
                fragment = new MapSearchDetailFragment(searchContent, attributeId, title, "", typeId, false);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab strip's highlight on the page the user swiped to.
        topBar.setCurrentItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
