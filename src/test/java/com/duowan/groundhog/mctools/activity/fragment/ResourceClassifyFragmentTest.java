/*
 * Drives the map section's classes tab against a seeded test server and checks both its list and
 * the launch that a row tap makes. seed supplies two map types and two resources, both under type
 * 31. openTab builds the map screen, runs the main looper past its start delay and switches the
 * pager to the tab with the given title. list finds a tab fragment's ListView once that fragment
 * has a view. The test polls until the list has rows, checks the single row's name and count, then
 * clicks it and reads back the intent that was started.
 */
package com.duowan.groundhog.mctools.activity.fragment;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.map.MapManagerActivity;
import com.duowan.groundhog.mctools.activity.map.MapResourceDownloadActivity;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The classes tab of the map section: the server's map classes with their counts; a tap opens the class's maps. */
@RunWith(RobolectricTestRunner.class)
public class ResourceClassifyFragmentTest extends ServerTestBase {
    @Override
    protected String seed() {
        // Both resources carry typeId 31, and the test expects them to show as Parkour's count of
        // "(2)"; the Heroes type has parentTypeId 2, and the test expects it not to appear, since
        // the list holds one row.
        return "{\"types\":[{\"id\":31,\"parentTypeId\":1,\"typeName\":\"Parkour\"},{\"id\":21,\"parentTypeId\":2,\"typeName\":\"Heroes\"}],"
                + "\"resources\":[{\"id\":2001,\"baseTypeId\":1,\"typeId\":31,\"title\":\"Sky Island\",\"status\":1,\"createTime\":1000},"
                + "{\"id\":2002,\"baseTypeId\":1,\"typeId\":31,\"title\":\"Deep Cave\",\"status\":1,\"createTime\":2000}]}";
    }

    /**
     * Returns the ListView with this id from the first fragment of the given type that already has
     * a view, or null when none has one yet; callers poll it, so null means the tab is not built
     * yet.
     */
    public static ListView list(FragmentActivity screen, Class<? extends Fragment> type, int id) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return (ListView) f.getView().findViewById(id);
        }
        return null;
    }

    /** Opens the map section's tab of this title, as a user picks it in the tab bar. */
    public static MapManagerActivity openTab(String title) {
        MapManagerActivity screen = Robolectric.buildActivity(MapManagerActivity.class).setup().get();
        // the pages come once the app's first start task is done (at most 4.5 s after the start)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.detail_viewpager);
        // Every matching title sets the current item, so with duplicate titles the last match
        // wins; with no match the pager stays on the page it opened with.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (title.equals(screen.getTabTitle(i))) pager.setCurrentItem(i);
        }
        return screen;
    }

    @Test
    public void theMapClassesAreListedAndOneOpensItsMaps() throws Exception {
        MapManagerActivity screen = openTab("分类");
        // Polls until the fragment exists and its adapter holds rows, because the list fills only
        // after the server's response arrives.
        waitFor(() -> list(screen, ResourceClassifyFragment.class, R.id.list) != null
                && list(screen, ResourceClassifyFragment.class, R.id.list).getAdapter().getCount() > 0);
        ListView list = list(screen, ResourceClassifyFragment.class, R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // Builds row 0 directly through the adapter, so the check does not depend on the list
        // having been laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(Arrays.asList("Parkour", "(2)"), Arrays.asList(((TextView) row.findViewById(R.id.title)).getText().toString(),
                ((TextView) row.findViewById(R.id.count)).getText().toString()));

        // Clicking position 0 with id 0 goes through the list's item-click listener; the started
        // intent is then read from the activity's shadow, not actually launched.
        list.performItemClick(row, 0, 0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(MapResourceDownloadActivity.class.getName(), open.getComponent().getClassName());
        // The class id 31 travels as a string extra named searchContent, and the class name goes
        // along as the title.
        assertEquals("31", open.getStringExtra("searchContent"));
        assertEquals("Parkour", open.getStringExtra("title"));
    }
}
