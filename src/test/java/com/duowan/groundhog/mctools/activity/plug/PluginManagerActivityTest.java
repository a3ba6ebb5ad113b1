/*
 * Runs PluginManagerActivity against a server seeded with two game versions, two plug-ins and one
 * resource of another base type. It reads what the PluginResourceFragment's expandable list holds,
 * as "group:title" strings, through the listed helper. The first test checks the day groups and
 * that a row appears on screen. The second opens the version dialog, picks a version and waits
 * until the list narrows to the matching plug-in. Both tests idle the main looper first, then poll
 * with waitFor, since the data arrives asynchronously.
 */
package com.duowan.groundhog.mctools.activity.plug;

import static com.duowan.groundhog.mctools.activity.fragment.ResourceClassifyFragmentTest.list;
import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.widget.ListRows;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The plug-ins from the server: the first tab lists the plug-ins grouped by the day they came, on screen, and nothing of another kind; a game version chosen lists the plug-ins made for it. */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerActivityTest extends ServerTestBase {
    @Override
    protected String seed() {
        // Spawner's createTime is much later than Builder's, so Spawner is expected in group 0 and
        // Builder in group 1. Sky Island has base type 1 rather than 6 and must not be listed.
        return "{\"versions\":[{\"attributeId\":1015,\"attributeName\":\"0.15\"},{\"attributeId\":1016,\"attributeName\":\"0.16\"}],"
                + "\"resources\":[{\"id\":6001,\"baseTypeId\":6,\"typeId\":61,\"title\":\"Builder\",\"status\":1,\"modpkg\":0,\"createTime\":1000,"
                + "\"versions\":[{\"attributeId\":1016,\"attributeName\":\"0.16\"}]},"
                + "{\"id\":6002,\"baseTypeId\":6,\"typeId\":61,\"title\":\"Spawner\",\"status\":1,\"createTime\":200000000,"
                + "\"versions\":[{\"attributeId\":1015,\"attributeName\":\"0.15\"}]},"
                + "{\"id\":2001,\"baseTypeId\":1,\"typeId\":31,\"title\":\"Sky Island\",\"status\":1,\"createTime\":3000}]}";
    }

    /** The titles each day's group lists, groups in order. */
    private static List<String> listed(PluginManagerActivity screen) {
        // Collects from each PluginResourceFragment that has a view; children that are not
        // ResourceDetailEntity are skipped, and a missing adapter adds nothing.
        List<String> titles = new ArrayList<String>();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof PluginResourceFragment) || f.getView() == null) continue;
            // The expandable list is the android.R.id.list view nested inside item_list.
            ExpandableListView list = (ExpandableListView) f.getView().findViewById(R.id.item_list).findViewById(android.R.id.list);
            ExpandableListAdapter groups = list.getExpandableListAdapter();
            for (int g = 0; groups != null && g < groups.getGroupCount(); g++) {
                for (int c = 0; c < groups.getChildrenCount(g); c++) {
                    // Entries look like "0:Spawner", so both the group index and the order within
                    // it are compared.
                    if (groups.getChild(g, c) instanceof ResourceDetailEntity) titles.add(g + ":" + ((ResourceDetailEntity) groups.getChild(g, c)).getTitle());
                }
            }
        }
        return titles;
    }

    @Test
    public void thePluginsAreListedByDay() throws Exception {
        final PluginManagerActivity screen = Robolectric.buildActivity(PluginManagerActivity.class).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Waits for at least two entries, then asserts the exact list, which also proves Sky
        // Island is absent.
        waitFor(() -> listed(screen).size() >= 2);
        assertEquals(Arrays.asList("0:Spawner", "1:Builder"), listed(screen));
        // Spawner is stored without modpkg (as seed-example's plug-in): the server answers it from its file
        waitFor(() -> ListRows.shown(list(screen, PluginResourceFragment.class, android.R.id.list), "Spawner") != null);
    }

    @Test
    public void choosingAGameVersionListsThePluginsForIt() throws Exception {
        final PluginManagerActivity screen = Robolectric.buildActivity(PluginManagerActivity.class).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Also waits for the static scriptItems to be set before the version button is pressed.
        waitFor(() -> listed(screen).size() >= 2 && PluginManagerActivity.scriptItems != null);
        screen.findViewById(R.id.check_version).performClick();
        ListView versions = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // the first row is "all"
        shadowOf(versions).performItemClick(2);
        // After filtering, Builder is alone and so falls in group 0, unlike the unfiltered list
        // where it was in group 1.
        waitFor(() -> listed(screen).equals(Collections.singletonList("0:Builder")));
        // The version button's text changes to the chosen version's name.
        assertEquals("0.16", ((TextView) screen.findViewById(R.id.check_version)).getText().toString());
    }
}
