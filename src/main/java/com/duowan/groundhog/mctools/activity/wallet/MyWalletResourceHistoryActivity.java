/*
 * A screen that hosts the unlocked-resource history in a swipeable pager. onCreate sets the layout
 * first, because initViewPager looks up the pager and top bar views in it. The adapter builds a
 * new MyWalletResourceHistoryFragment for each position and passes it a baseTypeId and a title as
 * arguments. A page listener keeps the tab strip on the selected page, though the strip is hidden.
 */
package com.duowan.groundhog.mctools.activity.wallet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.widget.CustomViewPager;
import com.selbezo.app.widget.MyHorizontalScrollView;

public class MyWalletResourceHistoryActivity extends BaseActionBarActivity{
    MyHorizontalScrollView topBar;

    private void initViewPager() {
        setTitleText("已解锁资源");

        // The two arrays are parallel: index i of each feeds page i, and getCount follows
        // titles.length, so both must keep the same length.
        final int[] baseTypeIds = {-1};
        final String[] titles = {"资源"};

        CustomViewPager viewPager = (CustomViewPager)findViewById(R.id.pager);
        final MyWalletResourceHistoryActivity activity = this;
        FragmentStatePagerAdapter pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public Fragment getItem(int position) {
                // FragmentStatePagerAdapter calls this only when it needs a fresh page, so
                // arguments go in through a Bundle rather than a constructor.
                MyWalletResourceHistoryFragment fragment = new MyWalletResourceHistoryFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("baseTypeId", baseTypeIds[position]);
                bundle.putString("title", titles[position]);
                fragment.setArguments(bundle);
                return fragment;
            }
        };

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Reads the topBar field when the callback runs, after it is assigned further down
                // this method.
                activity.topBar.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Keeps up to four pages on each side alive; with the single page here, nothing more is
        // retained.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setCanScroll(true);
        topBar = (MyHorizontalScrollView)findViewById(R.id.top_bar);
        topBar.setup(this, 1, titles, viewPager);
        // The strip is set up with the pager but stays hidden, so pages change only by swiping.
        topBar.setVisibility(View.GONE);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_wallet_activity_resource_history);
        initViewPager();
    }

}
