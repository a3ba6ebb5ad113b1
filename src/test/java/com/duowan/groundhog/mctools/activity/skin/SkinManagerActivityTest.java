/*
 * Seeds the test server with two skins whose createTime values are far apart and one resource of
 * another base type, then opens the skin manager. The helper listed reads the skin tab's
 * ExpandableListView adapter and tags each title with its group index. The first test expects the
 * later skin in group 0 and the other in group 1, with the map left out. The second adds an ad
 * record and waits for its row. The third adds 19 more skins, loads another page, then detaches
 * and re-attaches the tab fragment and checks that the count stays at 21.
 */
package com.duowan.groundhog.mctools.activity.skin;

import static com.duowan.groundhog.mctools.activity.fragment.ResourceClassifyFragmentTest.list;
import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.widget.ListRows;
import com.duowan.groundhog.mctools.activity.skin.adapter.ResourceAdapter;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The skins from the server: the first tab lists the skins grouped by the day they came, on screen, and nothing of another kind. */
@RunWith(RobolectricTestRunner.class)
public class SkinManagerActivityTest extends ServerTestBase {
    @Override
    protected String seed() {
        // The createTime values 1000 and 200000000 are more than two days apart, whether read as
        // milliseconds or seconds, so they fall into separate day groups. Resource 2001 has
        // baseTypeId 1 and must not be listed.
        return "{\"resources\":[{\"id\":5001,\"baseTypeId\":2,\"typeId\":21,\"title\":\"Knight\",\"status\":1,\"createTime\":1000},"
                + "{\"id\":5002,\"baseTypeId\":2,\"typeId\":21,\"title\":\"Wizard\",\"status\":1,\"createTime\":200000000},"
                + "{\"id\":2001,\"baseTypeId\":1,\"typeId\":31,\"title\":\"Sky Island\",\"status\":1,\"createTime\":3000}]}";
    }

    /** The titles each day's group lists, groups in order. */
    private static List<String> listed(SkinManagerActivity screen) {
        List<String> titles = new ArrayList<String>();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Fragments of other kinds and fragments with no view are skipped. A null adapter
            // counts as no groups.
            if (!(f instanceof SkinGroupListFragment) || f.getView() == null) continue;
            ExpandableListView list = (ExpandableListView) f.getView().findViewById(R.id.item_list).findViewById(android.R.id.list);
            ResourceAdapter groups = (ResourceAdapter) list.getExpandableListAdapter();
            for (int g = 0; groups != null && g < groups.getGroupCount(); g++) {
                for (int c = 0; c < groups.getChildrenCount(g); c++) {
                    titles.add(g + ":" + ((ResourceDetailEntity) groups.getChild(g, c)).getTitle());
                }
            }
        }
        return titles;
    }

    @Test
    public void theSkinsAreListedByDay() throws Exception {
        final SkinManagerActivity screen = Robolectric.buildActivity(SkinManagerActivity.class).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The wait lets the list fill to two titles before the exact order is checked.
        waitFor(() -> listed(screen).size() >= 2);
        assertEquals(Arrays.asList("0:Wizard", "1:Knight"), listed(screen));
        waitFor(() -> ListRows.shown(list(screen, SkinGroupListFragment.class, android.R.id.list), "Wizard") != null);
    }

    /** The server's resource ad (place 178) gets its row in the list, laid out with its icon sized (map_download_item_ad). */
    @Test
    public void theResourceAdRowIsShown() throws Exception {
        server.store.load(new java.io.StringReader("{\"ads\":[{\"id\":9,\"position\":178,\"showType\":1,\"title\":\"Castle Ad\",\"brief\":\"Visit\"}]}"));
        final SkinManagerActivity screen = Robolectric.buildActivity(SkinManagerActivity.class).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> ListRows.shown(list(screen, SkinGroupListFragment.class, android.R.id.list), "Castle Ad") != null);
        screen.finish();
    }

    /** The first tab's view taken down and built again (as the pager does off screen) goes on after its two pages, none listed twice. */
    @Test
    public void aRebuiltTabViewLoadsNoPageTwice() throws Exception {
        StringBuilder more = new StringBuilder();
        // These 19 skins plus the 2 seeded ones make 21. The test expects 20 after the first load
        // and the 21st only after onLoadMore, so a page holds 20 here.
        for (int i = 0; i < 19; i++) {
            more.append(i == 0 ? "" : ",").append("{\"id\":" + (5100 + i) + ",\"baseTypeId\":2,\"typeId\":21,\"title\":\"Skin" + i
                    + "\",\"status\":1,\"createTime\":" + (5000 + i) + "}");
        }
        server.store.load(new java.io.StringReader("{\"resources\":[" + more + "]}"));
        final SkinManagerActivity screen = Robolectric.buildActivity(SkinManagerActivity.class).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> listed(screen).size() == 20);
        SkinGroupListFragment tab = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof SkinGroupListFragment) tab = (SkinGroupListFragment) f;
        }
        // tab is the last SkinGroupListFragment found, and the test expects one to exist.
        tab.onLoadMore();
        waitFor(() -> listed(screen).size() == 21);

        // commitNow detaches and re-attaches right away, so the tab's view is destroyed and built
        // again. A view that reloaded its pages would list more than 21 rows.
        screen.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        screen.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // settle lets any requests sent by the rebuilt view get their answers before the rows are
        // counted.
        settle();
        assertEquals(21, listed(screen).size());
    }
}
