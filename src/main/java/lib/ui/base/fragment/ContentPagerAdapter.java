package lib.ui.base.fragment;

import android.support.v4.app.FragmentPagerAdapter;

/**
 * A pager adapter whose pages are ContentFragments kept by a ContentManager.
 */
public abstract class ContentPagerAdapter extends FragmentPagerAdapter {

    public ContentPagerAdapter(ContentManager contentManager) {
        super(contentManager.fragmentManager);
    }

    @Override
    public abstract ContentFragment getItem(int position);
}
