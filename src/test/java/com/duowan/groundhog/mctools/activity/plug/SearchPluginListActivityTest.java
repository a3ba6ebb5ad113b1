/*
 * Seeds the test server with two plug-ins (base type 6) and one map whose title also holds the
 * word, then opens the search screen for "build". It polls until the list shows titles and expects
 * Builder alone. This checks that matching ignores letter case on the title and that results are
 * limited to plug-ins.
 */
package com.duowan.groundhog.mctools.activity.plug;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Searching the plug-ins: the server's plug-ins whose title holds the words are listed. */
@RunWith(RobolectricTestRunner.class)
public class SearchPluginListActivityTest extends ServerTestBase {
    @Override
    protected String seed() {
        // Builder's Map contains the word but has base type 1, so it checks that the search keeps
        // to plug-ins; Spawner checks the word filter.
        return "{\"resources\":[{\"id\":6001,\"baseTypeId\":6,\"typeId\":61,\"title\":\"Builder\",\"status\":1,\"modpkg\":0},"
                + "{\"id\":6002,\"baseTypeId\":6,\"typeId\":61,\"title\":\"Spawner\",\"status\":1,\"modpkg\":0},"
                + "{\"id\":2001,\"baseTypeId\":1,\"typeId\":31,\"title\":\"Builder's Map\",\"status\":1}]}";
    }

    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<String>();
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Only ResourceDetailEntity items count as rows; any other item the adapter returns is
            // skipped.
            if (items.getItem(i) instanceof ResourceDetailEntity) out.add(((ResourceDetailEntity) items.getItem(i)).getTitle());
        }
        return out;
    }

    @Test
    public void thePluginsMatchingTheWordsAreListed() throws Exception {
        Intent intent = new Intent().putExtra("type", 0).putExtra("searchContent", "build").putExtra("title", "build");
        SearchPluginListActivity screen = Robolectric.buildActivity(SearchPluginListActivity.class, intent).setup().get();
        // The list is the standard android list view inside the map_list view of the fragment
        // container.
        final ListView list = (ListView) screen.findViewById(R.id.fragment).findViewById(R.id.map_list).findViewById(android.R.id.list);
        // Results arrive asynchronously from the server, so the test polls until at least one
        // title is shown before comparing.
        waitFor(() -> !titles(list).isEmpty());
        assertEquals(Collections.singletonList("Builder"), titles(list));
    }
}
