package lib.ui.base.fragment;

import android.support.v4.app.FragmentManager;

/**
 * The fragment manager that holds a ContentFragment's nested ContentFragments.
 */
public class ContentManager {
    final FragmentManager fragmentManager;

    public ContentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
}
