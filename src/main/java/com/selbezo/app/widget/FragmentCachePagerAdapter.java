/*
 * Pager adapter that records each fragment the base class hands out, keyed by page position, so
 * callers can look up the live fragment of a page. instantiateItem adds the entry and destroyItem
 * drops it, so the map holds only pages that are currently instantiated; subclasses still supply
 * the pages and the count.
 */
package com.selbezo.app.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.HashMap;

public abstract class FragmentCachePagerAdapter extends FragmentStatePagerAdapter {

    private HashMap<Integer, Fragment> fragments;

    public FragmentCachePagerAdapter(FragmentManager fm) {
        super(fm);
        fragments = new HashMap<Integer, Fragment>();
    }

    /**
     * Returns null for a position never instantiated or already destroyed.
     */
    public Fragment getCachedFragment(int position) {
        if (fragments.containsKey(position)) {
            return fragments.get(position);
        }
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragments.remove(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, f);
        return f;
    }

}
