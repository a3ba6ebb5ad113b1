/*
 * Checks the map section screen against a server seeded with two maps and one resource of another
 * base type. The first test waits until the first page's list shows a Deep Cave row. The second
 * test moves the pager to its second page and reads the titles from every MapResourceFragment's
 * adapter through listed(). Both tests idle the main looper for five seconds first, so delayed
 * work queued at start has run before the pages are read.
 */
package com.duowan.groundhog.mctools.activity.map;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.duowan.groundhog.mctools.activity.fragment.ResourceClassifyFragmentTest.list;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.widget.ListRows;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The maps from the server: the first page of the map section shows them on screen; the newest page lists the maps, newest first, and none of another kind. */
@RunWith(RobolectricTestRunner.class)
public class MapManagerActivityTest extends ServerTestBase {
    @Override
    protected String seed() {
        // Both maps have baseTypeId 1 and typeId 31 and differ in createTime, so Deep Cave (2000)
        // is newer than Sky Island (1000). Knight has baseTypeId 2 and the newest time, 3000, so a
        // newest-first list that let other kinds in would show it first.
        return "{\"resources\":[{\"id\":2001,\"baseTypeId\":1,\"typeId\":31,\"title\":\"Sky Island\",\"status\":1,\"createTime\":1000},"
                + "{\"id\":2002,\"baseTypeId\":1,\"typeId\":31,\"title\":\"Deep Cave\",\"status\":1,\"createTime\":2000},"
                + "{\"id\":5001,\"baseTypeId\":2,\"typeId\":21,\"title\":\"Knight\",\"status\":1,\"createTime\":3000}]}";
    }

    /**
     * Collects titles in adapter order from each MapResourceFragment that has a view. Fragments
     * without a view and items that are not ResourceDetailEntity are skipped, so the result can be
     * empty while pages load.
     */
    public static List<String> listed(FragmentActivity screen) {
        List<String> titles = new ArrayList<String>();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof MapResourceFragment) || f.getView() == null) continue;
            ListAdapter items = ((ListView) f.getView().findViewById(R.id.map_list).findViewById(android.R.id.list)).getAdapter();
            // The null check covers a list whose adapter has not been set yet.
            for (int i = 0; items != null && i < items.getCount(); i++) {
                if (items.getItem(i) instanceof ResourceDetailEntity) titles.add(((ResourceDetailEntity) items.getItem(i)).getTitle());
            }
        }
        return titles;
    }

    @Test
    public void theFirstPageShowsTheMapsOnScreen() throws Exception {
        final MapManagerActivity screen = Robolectric.buildActivity(MapManagerActivity.class).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The imported list() helper is given the fragment class and the list id; the wait ends
        // once that list shows a Deep Cave row.
        waitFor(() -> ListRows.shown(list(screen, MapReflashDownloadFragment.class, android.R.id.list), "Deep Cave") != null);
    }

    @Test
    public void theNewestMapsAreListed() throws Exception {
        final MapManagerActivity screen = Robolectric.buildActivity(MapManagerActivity.class).setup().get();
        // the pages come once the app's first start task is done (at most 4.5 s after the start)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.detail_viewpager);
        // The pager needs more than one page before the test can switch to page 1.
        assertTrue(pager.getAdapter().getCount() > 1);
        pager.setCurrentItem(1);
        // Waits for both maps to be listed. The assertions then need Deep Cave (createTime 2000)
        // ahead of Sky Island (1000), and no Knight, whose baseTypeId is 2.
        waitFor(() -> listed(screen).size() >= 2);
        assertEquals("Deep Cave", listed(screen).get(0));
        assertTrue(listed(screen).contains("Sky Island"));
        assertTrue(!listed(screen).contains("Knight"));
    }
}
