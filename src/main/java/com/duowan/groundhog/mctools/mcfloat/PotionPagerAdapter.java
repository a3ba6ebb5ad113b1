/*
 * Serves a fixed list of ready-made views as pager pages, adding and removing the same view
 * objects rather than building new ones. The pages are copied into the adapter's own list, so
 * later changes to the caller's list are not seen.
 */
package com.duowan.groundhog.mctools.mcfloat;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.duowan.groundhog.mctools.R;

import java.util.ArrayList;
import java.util.List;

public class PotionPagerAdapter extends PagerAdapter {

    private List<View> pages = new ArrayList<View>();

    private Context context;

    public PotionPagerAdapter(List<View> pages, Context context) {
        this.context = context;
        // A null or empty argument leaves the adapter with zero pages.
        if (pages != null && pages.size() > 0) {
            this.pages.addAll(pages);
        }

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pages.get(position));
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Titles are fixed by position: page 0 and page 1 get their own strings, and every later
        // page shares the third title.
        if (position == 0) {
            return context.getResources().getString(R.string.mcfloat_potion_gain);
        } else if (position == 1) {
            return context.getResources().getString(R.string.mcfloat_potion_negative);
        } else {
            return context.getResources().getString(R.string.mcfloat_potion_advance);
        }

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages.get(position));
        // The view itself is the page key, which is why isViewFromObject only needs an identity
        // check.
        return pages.get(position);

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
