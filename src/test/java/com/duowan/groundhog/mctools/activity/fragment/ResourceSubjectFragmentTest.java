/*
 * Checks the map section's subjects tab against a seeded server: how subjects are grouped, the
 * launch of a subject's page and what that page lists, and how the pull-to-refresh indicator
 * behaves when a refresh fails or the device is offline. subjects digs the ExpandableListAdapter
 * out of the fragment's pull-to-refresh wrapper and returns null until the view exists. Every test
 * opens the tab through ResourceClassifyFragmentTest.openTab and waits for at least one group
 * before it acts.
 */
package com.duowan.groundhog.mctools.activity.fragment;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.map.MapManagerActivity;
import com.duowan.groundhog.mctools.activity.map.MapManagerActivityTest;
import com.duowan.groundhog.mctools.activity.map.MapResourceDownloadActivity;
import com.duowan.groundhog.mctools.activity.map.MapResourceFragment;
import com.selbezo.app.widget.ListRows;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The subjects tab of the map section: the server's map subjects in their group; a tap opens the subject's page, its maps on screen. */
@RunWith(RobolectricTestRunner.class)
public class ResourceSubjectFragmentTest extends ServerTestBase {
    @Override
    protected String seed() {
        // Group 9 (groupKind 1) holds the two resource ids that the opened page should list; group
        // 10 has groupKind 2, and the test expects one group with one grid item, so it does not
        // show here.
        return "{\"resGroups\":[{\"id\":9,\"groupKind\":1,\"groupTypeId\":2,\"groupType\":\"Parkour\",\"title\":\"Best parkour\",\"introduction\":\"Jump on\",\"resourceIds\":[2001,2002]},"
                + "{\"id\":10,\"groupKind\":2,\"groupTypeId\":2,\"title\":\"Knights\"}],"
                + "\"resources\":[{\"id\":2001,\"baseTypeId\":1,\"typeId\":31,\"title\":\"Sky Island\",\"status\":1,\"createTime\":1000},"
                + "{\"id\":2002,\"baseTypeId\":1,\"typeId\":31,\"title\":\"Deep Cave\",\"status\":1,\"createTime\":2000}]}";
    }

    /**
     * The pull-to-refresh view wraps the real ExpandableListView, so the adapter is fetched
     * through getRefreshableView; the method returns null while no subject fragment has a view.
     */
    private static ExpandableListAdapter subjects(MapManagerActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof ResourceSubjectFragment && f.getView() != null) {
                PullToRefreshExpandableListView v = (PullToRefreshExpandableListView) f.getView().findViewById(R.id.introduce_listview);
                return ((ExpandableListView) v.getRefreshableView()).getExpandableListAdapter();
            }
        }
        return null;
    }

    @Test
    public void theMapSubjectsAreListedAndOneOpensItsMaps() throws Exception {
        MapManagerActivity screen = ResourceClassifyFragmentTest.openTab("专题");
        waitFor(() -> subjects(screen) != null && subjects(screen).getGroupCount() > 0);
        ExpandableListAdapter subjects = subjects(screen);
        assertEquals(1, subjects.getGroupCount());
        // Group and child views are built straight from the adapter with null parents; the group
        // header shows the groupType text, and child 0 of group 0 holds a grid of the group's
        // subjects.
        assertEquals("Parkour", ((TextView) subjects.getGroupView(0, true, null, null).findViewById(R.id.title)).getText().toString());
        GridView grid = (GridView) subjects.getChildView(0, 0, true, null, null).findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());
        View item = grid.getAdapter().getView(0, null, grid);
        assertEquals("Best parkour", ((TextView) item.findViewById(R.id.title)).getText().toString());
        assertEquals("Jump on", ((TextView) item.findViewById(R.id.desc)).getText().toString());

        // A click on the grid cell view itself, not on a grid item listener, is what starts the
        // subject page here.
        item.performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(MapResourceDownloadActivity.class.getName(), open.getComponent().getClassName());
        // The subject id goes as a string extra and the type 2 goes as an int; the default 0 makes
        // a missing type extra fail the check.
        assertEquals("9", open.getStringExtra("groupId"));
        assertEquals(2, open.getIntExtra("type", 0));

        // Starts the subject page from the captured intent, so it reads exactly the extras that
        // the click produced.
        MapResourceDownloadActivity subject = Robolectric.buildActivity(MapResourceDownloadActivity.class, open).setup().get();
        // The page's resources arrive from the server after it starts, so the test waits until
        // ListRows.shown finds a row titled Sky Island in the MapResourceFragment list.
        waitFor(() -> ListRows.shown(ResourceClassifyFragmentTest.list(subject, MapResourceFragment.class, android.R.id.list), "Sky Island") != null);
        // The asserted order matches the group's resourceIds order, 2001 then 2002, rather than
        // putting the later createTime (2000, Deep Cave) first.
        assertEquals(Arrays.asList("Sky Island", "Deep Cave"), MapManagerActivityTest.listed(subject));
    }

    @Test
    public void aFailedPullToRefreshStopsItsIndicator() throws Exception {
        MapManagerActivity screen = ResourceClassifyFragmentTest.openTab("专题");
        waitFor(() -> subjects(screen) != null && subjects(screen).getGroupCount() > 0);
        // Found by the same fragment scan as subjects, but kept as the pull-to-refresh widget
        // because the test needs its refreshing state.
        PullToRefreshExpandableListView list = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof ResourceSubjectFragment && f.getView() != null) list = (PullToRefreshExpandableListView) f.getView().findViewById(R.id.introduce_listview);
        }
        // HttpEngine.serverHost is a static field, so every request made after this point,
        // including the refresh below, goes to this address.
        HttpEngine.serverHost = "http://127.0.0.1:1"; // the refresh's request fails
        list.setRefreshing();
        // setRefreshing turns the indicator on at once, before the request has had a chance to
        // fail.
        assertTrue(list.isRefreshing());
        // Copied to an effectively final local because the lambda cannot capture list, which the
        // loop reassigns.
        PullToRefreshExpandableListView pulled = list;
        // The wait succeeds only once the failed request's handling has turned the indicator back
        // off.
        waitFor(() -> !pulled.isRefreshing());
    }

    @Test
    public void aPullToRefreshWhileOfflineStopsItsIndicator() throws Exception {
        MapManagerActivity screen = ResourceClassifyFragmentTest.openTab("专题");
        waitFor(() -> subjects(screen) != null && subjects(screen).getGroupCount() > 0);
        PullToRefreshExpandableListView list = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof ResourceSubjectFragment && f.getView() != null) list = (PullToRefreshExpandableListView) f.getView().findViewById(R.id.introduce_listview);
        }
        // A null active network makes the connectivity service report no connection.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.setRefreshing();
        // While offline, the indicator is expected to be off right after setRefreshing, with no
        // wait, so the refresh must stop before any request is made.
        assertFalse(list.isRefreshing());
    }
}
