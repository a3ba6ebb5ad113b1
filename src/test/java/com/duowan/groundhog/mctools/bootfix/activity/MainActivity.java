package com.duowan.groundhog.mctools.bootfix.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.duowan.groundhog.mctools.ReadwBootFix;

/**
 * A main screen shaped as the app's MainActivity is for ReadwBootFix (a pager field viewPager,
 * initViewPager() that gives it its adapter, Readw_tail()), whose first screen did not get built.
 */
public class MainActivity extends FragmentActivity {
    private ViewPager viewPager;
    public boolean deferSeen;
    public int tails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewPager = new ViewPager(this);
        viewPager.setId(View.generateViewId());
        setContentView(viewPager);
    }

    private void initViewPager() {
        deferSeen = ReadwBootFix.Readw_takeDefer();
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 0;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
    }

    private void Readw_tail() {
        tails++;
    }

    public ViewPager pager() {
        return viewPager;
    }
}
