/*
 * Screen with two pages of review lists: page 0 shows Map resources and page 1 shows Skin, held in
 * a ViewPager and mirrored by a horizontal tab bar. If there is no network at startup, a connect
 * panel replaces the pages, and its button checks again. The right icon opens a search screen for
 * the type of the tab in use. onCreate must set the layout before initViews, because initViews
 * looks up every view by id.
 */
package com.duowan.groundhog.mctools.activity.mycontribute.review;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.widget.MyHorizontalScrollView;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

public class ResourceReviewActivity extends BaseActionBarActivity {

    private View connectView;
    private View reviewView;
    private MyHorizontalScrollView topBar;

    private void initViews() {
        final ResourceReviewActivity activity = this;
        //联系不上网络，使用默认页面
        connectView = findViewById(R.id.connect);
        View connectBt = connectView.findViewById(R.id.btn_connect);
        connectBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConnectClick();
            }
        });
        //正常展示资源审核列表
        reviewView = findViewById(R.id.review);
        // There are two entries to match the count of 2 passed to setup and returned by the
        // adapter's getCount.
        String[] titles = {"", ""};
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ReviewPagerAdapter(getSupportFragmentManager()));
        topBar = (MyHorizontalScrollView) findViewById(R.id.top_bar);
        topBar.setup(this, 2, titles, pager);
        // Keeps the tab bar in step when the user swipes. The other two callbacks are left empty
        // on purpose.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                activity.topBar.setCurrentItem(index);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        showRightIcon(new View.OnClickListener() {
            public void onClick(View v) {
                openReviewSearch();
            }
        });
        // The network is checked only here and in onConnectClick, so losing the connection later
        // does not bring the panel back.
        if (!NetToolUtil.isNetworkAvailable(this)) {
            showConnectPanel();
        }
    }

    private void showConnectPanel() {
        reviewView.setVisibility(View.GONE);
        connectView.setVisibility(View.VISIBLE);
    }

    private void showReviewPanel() {
        connectView.setVisibility(View.GONE);
        reviewView.setVisibility(View.VISIBLE);
    }

    /**
     * On success this only switches visibility. The pager and its fragments were already created
     * in initViews.
     */
    private void onConnectClick() {
        if (NetToolUtil.isNetworkAvailable(this)) {
            showReviewPanel();
        } else {
            ToastUtil.show(getApplicationContext(), R.string.connect_net);
        }
    }
    
    /**
	 * 打开资源审核搜索页面
	 */
	private void openReviewSearch() {
		Intent intent = new Intent(this, ReviewSearchActivity.class);
        // Index 0 maps to Map and any other index to Skin, the same mapping ReviewPagerAdapter
        // uses for its pages.
        intent.putExtra("resType", topBar.getCurrentIndex() == 0 ? McResourceBaseTypeEnums.Map : McResourceBaseTypeEnums.Skin);
		startActivity(intent);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initViews, or every findViewById there returns null.
        setContentView(R.layout.resouse_review_layout);
        initViews();
        setTitleText(getResources().getString(R.string.res_review));
    }

    private class ReviewPagerAdapter extends FragmentPagerAdapter {

        public ReviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at two pages, which matches the two titles given to the tab bar.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 gives Skin and any other position gives Map. FragmentPagerAdapter calls
            // this only when no fragment for that position is held yet.
            McResourceBaseTypeEnums type = McResourceBaseTypeEnums.Map;
            if (position == 1) {
                type = McResourceBaseTypeEnums.Skin;
            }
            return new ReviewListFragment(type);
        }

    }


}
