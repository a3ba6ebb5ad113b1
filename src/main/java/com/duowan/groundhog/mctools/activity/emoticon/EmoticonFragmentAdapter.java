/*
 * Feeds the emoticon ViewPager its fragments and hands each one the listener this adapter was
 * built with. EmoticonFragment also reads that listener back when the framework rebuilds a
 * fragment. getCount is 1, so the pager only requests position 0.
 */
package com.duowan.groundhog.mctools.activity.emoticon;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class EmoticonFragmentAdapter extends FragmentPagerAdapter{
    EmoticonLayout.EmoticonSelectListener listener;
    public EmoticonFragmentAdapter(FragmentManager fm,EmoticonLayout.EmoticonSelectListener listener) {
        super(fm);
        this.listener=listener;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Fragment getItem(int position) {
        switch(position){
            case 0: return new EmoticonFragment(0,listener);
            case 1: return new EmoticonFragment(1,listener);
            default: return null;
        }
    }
    
}
