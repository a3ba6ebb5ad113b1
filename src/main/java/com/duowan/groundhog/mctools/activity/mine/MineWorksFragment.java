/*
 * Shows a user's or a work room's works split into five kinds, one PersonalWorksFragment page per
 * kind in a ViewPager, with a tab bar and the pager each selecting the other. The constructor
 * chosen sets userId, workshopId and isHomepage, which are saved and read back because recreation
 * goes through the no-arg constructor. WorksPagerAdapter builds the pages and records them in the
 * fragments map, which getListView and refreshWorks read. scrollHeaderBy slides the header by
 * changing the root view's top padding within zero and minus 38dp.
 */
package com.duowan.groundhog.mctools.activity.mine;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.ConnectLoadingFragment;
import com.selbezo.app.widget.ScrollTabpage;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.util.DensityUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A user's (or a work room's) works by kind: a tab per kind, each a PersonalWorksFragment in a
 * ViewPager, the tab bar and the pager selecting each other. My works (MyWorksActivity), a user's
 * home page (UserHomePageActivity) and a work room (WorkshopHomePageActivity) show it; the two
 * pages slide its header with scrollHeaderBy / handleScroll as UserPostReplyFragment's.
 */
public class MineWorksFragment extends ConnectLoadingFragment {
    /**
     * The array order is both the tab order and the page order, so index i means the same kind in
     * the tabs, the pager and the fragments map.
     */
    private static final McResourceBaseTypeEnums[] KINDS = {McResourceBaseTypeEnums.Map, McResourceBaseTypeEnums.Skin,
            McResourceBaseTypeEnums.Texture, McResourceBaseTypeEnums.Script, McResourceBaseTypeEnums.Addon};

    /**
     * Stays 0 when showing a work room.
     */
    private long userId;
    /** -1: not a work room's works. */
    private long workshopId = -1;
    private boolean isHomepage;
    private Handler handler;
    private ScrollTabpage tabBar;
    private ViewPager viewPager;
    private View rootView;
    /**
     * The header's largest upward slide in pixels, computed in onActivityCreated.
     */
    private int maxScrollOffset;
    /**
     * Page position to its fragment, filled by the pager adapter; a page not yet made has no
     * entry.
     */
    private final Map<Integer, PersonalWorksFragment> fragments = new HashMap<Integer, PersonalWorksFragment>();

    /**
     * Used by the framework on recreation, where the fields come from the saved state instead.
     */
    public MineWorksFragment() {
    }

    /** The signed-in user's own works. */
    public MineWorksFragment(long userId) {
        this.userId = userId;
    }

    /** A user's works on their home page. */
    public MineWorksFragment(long userId, Handler handler, boolean isHomepage) {
        this.userId = userId;
        this.handler = handler;
        this.isHomepage = isHomepage;
    }

    /** A work room's works. */
    public MineWorksFragment(long workshopId, boolean isWorkshop) {
        // With isWorkshop true, (42, true) gives workshopId 42 and userId 0; with false, (42,
        // false) gives userId 42 and workshopId -1, so the id is treated as a user's.
        this.workshopId = isWorkshop ? workshopId : -1;
        this.userId = isWorkshop ? 0 : workshopId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_works_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A recreated fragment lost its constructor arguments, so they are restored here before
        // the pages are built.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getLong("userId");
            // The -1 default keeps a fragment with no saved work room in user mode.
            workshopId = savedInstanceState.getLong("workshopId", -1);
            isHomepage = savedInstanceState.getBoolean("isHomepage");
        }
        Activity activity = getActivity();
        tabBar = (ScrollTabpage) getView().findViewById(R.id.tab_bar);
        viewPager = (ViewPager) getView().findViewById(R.id.viewpager);
        String[] titles = new String[KINDS.length];
        for (int i = 0; i < KINDS.length; i++) {
            titles[i] = KINDS[i].getName();
        }
        tabBar.populateTabs(titles, KINDS.length);
        // This listener and the page listener below keep the tab bar and the pager showing the
        // same index whichever one the user moves.
        tabBar.setOnSelectedListener(new ScrollTabpage.OnTabSelectedListener() {
            @Override
            public void onTabSelected(ScrollTabpage bar, int index) {
                viewPager.setCurrentItem(index);
            }
        });
        viewPager.setAdapter(new WorksPagerAdapter(getChildFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                tabBar.setCurrentItemIndex(index);
            }
        });
        rootView = getView().findViewById(R.id.root_view);
        // 38dp converted to pixels for this device, used as the clamp in scrollHeaderBy.
        maxScrollOffset = DensityUtil.dipToPx(activity, 38);
    }

    /** The list of the kind shown, null while its page is not made yet. */
    public ListView getListView() {
        // Before onActivityCreated there is no pager, and the current page may not be made yet, so
        // either case yields null.
        PersonalWorksFragment current = viewPager == null ? null : fragments.get(viewPager.getCurrentItem());
        return current == null ? null : current.getListView();
    }

    /** Loads the works of every kind shown again. */
    public void refreshWorks() {
        for (PersonalWorksFragment fragment : fragments.values()) {
            // Pages not attached to an activity are skipped and do not load.
            if (fragment.getActivity() != null) {
                fragment.loadData();
            }
        }
    }

    /** Slides the header by y, between fully shown and 38dp up; true when it moved. */
    public boolean scrollHeaderBy(int y) {
        if (rootView != null) {
            // The new padding is clamped to between -maxScrollOffset and 0: with a 100px limit and
            // padding at -30, y of -50 gives -80, y of -90 gives -100, and y of 50 gives 0.
            int padding = Math.max(-maxScrollOffset, Math.min(0, y + rootView.getPaddingTop()));
            // When the clamp leaves the padding where it was, nothing is set and false is
            // returned, so a caller knows the header is already at its limit.
            if (padding != rootView.getPaddingTop()) {
                rootView.setPadding(0, padding, 0, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Same as scrollHeaderBy, under the name the host pages call.
     */
    public boolean handleScroll(int delta) {
        return scrollHeaderBy(delta);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The values written here are the ones onActivityCreated reads back, under the same keys.
        outState.putLong("userId", userId);
        outState.putLong("workshopId", workshopId);
        outState.putBoolean("isHomepage", isHomepage);
        super.onSaveInstanceState(outState);
    }

    private class WorksPagerAdapter extends FragmentPagerAdapter {
        WorksPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return KINDS.length;
        }

        @Override
        public Fragment getItem(int position) {
            // A page already made is handed back instead of a new one.
            PersonalWorksFragment fragment = fragments.get(position);
            if (fragment == null) {
                int kind = KINDS[position].getCode();
                // A work room id of zero or more selects the work room form; otherwise the user
                // form, with the home page flag.
                fragment = workshopId >= 0 ? new PersonalWorksFragment(workshopId, kind)
                        : new PersonalWorksFragment(isHomepage, userId, kind);
                fragments.put(position, fragment);
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter returns a fragment the FragmentManager already holds when there
            // is one, rather than calling getItem, so the map is pointed at the instance actually
            // shown; otherwise getListView and refreshWorks could reach a detached copy.
            PersonalWorksFragment fragment = (PersonalWorksFragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }
    }
}
