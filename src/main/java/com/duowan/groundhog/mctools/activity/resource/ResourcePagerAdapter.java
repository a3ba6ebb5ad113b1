/*
 * Supplies pages to the ResourceManagerActivity ViewPager. Page count and titles come from the
 * activity's tabTitles, createFragment builds each page, and attachListener receives every
 * instantiated fragment.
 */
package com.duowan.groundhog.mctools.activity.resource;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

class ResourcePagerAdapter extends FragmentPagerAdapter {
    final ResourceManagerActivity activity;

    ResourcePagerAdapter(ResourceManagerActivity activity, FragmentManager fm) {
        super(fm);
        this.activity=activity;
    }

    @Override
    public int getCount() {
        return activity.tabTitles.size();
    }

    @Override
    public Fragment getItem(int position) {
        String tabTitle = activity.getTabTitle(position);
        return activity.createFragment(tabTitle);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may return an existing fragment without calling getItem, so the listener is
        // attached here to cover both new and reused fragments.
        Fragment item = (Fragment) super.instantiateItem(container, position);
        activity.attachListener(item, position);
        return item;
    }
}
