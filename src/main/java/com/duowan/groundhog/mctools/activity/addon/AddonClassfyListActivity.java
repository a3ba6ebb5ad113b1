/*
 * Hosts an addon list screen in one of two layouts, chosen by the "type" intent extra. With type 1
 * it hides the single-fragment container and shows a two-page CustomViewPager under
 * MyHorizontalScrollView; the inner ClassfyPagerAdapter builds those pages from the searchContent
 * and title extras. Any other type hides the tab bar and adds one TextureListFragment filtered by
 * title, searchContent and groupId. onPageSelected keeps the tab bar highlight in step with
 * swipes.
 */
package com.duowan.groundhog.mctools.activity.addon;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.texture.TextureListFragment;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.model.enums.McResourceBaseStartEnums;
import com.selbezo.util.StringUtil;

public class AddonClassfyListActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener {


    private CustomViewPager viewPager;
    private ClassfyPagerAdapter pagerAdapter;
    private Activity activity;
    private int type;
    private String searchContent;
    private String title;
    private String[] tabTitles;
    private MyHorizontalScrollView topBar;
    private String groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tool_resource_main_activity);
        activity = this;
        // The type may arrive as an int extra or as a string. -1 means it was not given as an int,
        // so the string form is parsed next. A missing or non-numeric string also leaves -1, which
        // takes the single-list branch below.
        type = getIntent().getIntExtra("type", -1);
        if (type == -1) {
            type = StringUtil.parseIntOrDefault(getIntent().getStringExtra("type"), -1);
        }
        searchContent = getIntent().getStringExtra("searchContent");
        groupId = getIntent().getStringExtra("groupId");
        title = getIntent().getStringExtra("title");
        setTitleText(title);
        // Tab labels come from one comma-separated string resource; setup is told there are 2
        // tabs, matching the adapter's getCount.
        tabTitles = getResources().getString(R.string.map_search_title).split(",");
        topBar = (MyHorizontalScrollView) findViewById(R.id.top_bar);
        if (type == 1) {
            findViewById(R.id.fragment).setVisibility(View.GONE);
            viewPager = (CustomViewPager) findViewById(R.id.detail_viewpager);
            topBar.setup(activity, 2, tabTitles, viewPager);
            pagerAdapter = new ClassfyPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(this);
            viewPager.setCurrentItem(0);
            // A limit of 2 keeps both pages alive, so switching tabs does not rebuild either list.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setCanScroll(true);
        } else {
            if (groupId != null) {
                showLoading();
                // groupId must be a decimal integer string here, since Integer.valueOf throws
                // NumberFormatException otherwise.
                GameUtils.reportUserStat(activity, 1, Integer.valueOf(groupId), 110, 1, null);
            }
            topBar.setVisibility(View.GONE);
            findViewById(R.id.fragment).setVisibility(View.VISIBLE);
            TextureListFragment tabFragment = new TextureListFragment("", "", title, searchContent, null, groupId);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, tabFragment).commit();
            // The fragment is added outside any pager, so no adapter sets its visibility hint; it
            // is set here by hand.
            tabFragment.setUserVisibleHint(true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        topBar.setCurrentItem(position);
    }

    class ClassfyPagerAdapter extends FragmentPagerAdapter {


        public ClassfyPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Position 0 builds a list with a null filter and true as the last flag. Position 1 passes
         * the code of McResourceBaseStartEnums.dl as a string and false. Any other position
         * returns null, which a count of 2 never requests.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if (position == 0) {
                fragment = new AddonListFragment(searchContent, "", title, "", null, true);
            } else if (position == 1) {
                fragment = new AddonListFragment(searchContent, "", title, "", McResourceBaseStartEnums.dl.getCode() + "", false);
            }
            return fragment;
        }


    }

}
