/*
 * Seeds two add-on types under base type 77 with one resource each and opens
 * AddonClassfyListActivity for type 771. listed reads the titles from the first AddonListFragment
 * that has a view; the test waits until that list fills and then expects only the resource of type
 * 771.
 */
package com.duowan.groundhog.mctools.activity.addon;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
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

/** A class of add-ons: the server's add-ons of that class listed, newest page first. */
@RunWith(RobolectricTestRunner.class)
public class AddonClassfyListActivityTest extends ServerTestBase {
    @Override
    protected String seed() {
        return "{\"types\":[{\"id\":771,\"parentTypeId\":77,\"typeName\":\"Creatures\"},{\"id\":772,\"parentTypeId\":77,\"typeName\":\"Items\"}],"
                + "\"resources\":[{\"id\":7701,\"baseTypeId\":77,\"typeId\":771,\"title\":\"Cows\",\"status\":1},"
                + "{\"id\":7702,\"baseTypeId\":77,\"typeId\":772,\"title\":\"Swords\",\"status\":1}]}";
    }

    private static List<String> listed(AddonClassfyListActivity screen) {
        List<String> titles = new ArrayList<String>();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Skips fragments of other types or without a view yet; the first matching fragment's
            // titles are returned even when empty, so later fragments are never read.
            if (!(f instanceof AddonListFragment) || f.getView() == null) continue;
            ListAdapter items = ((ListView) f.getView().findViewById(R.id.map_list).findViewById(android.R.id.list)).getAdapter();
            // A null adapter, before any data has arrived, yields an empty list; rows that are not
            // ResourceDetailEntity are left out.
            for (int i = 0; items != null && i < items.getCount(); i++) {
                if (items.getItem(i) instanceof ResourceDetailEntity) titles.add(((ResourceDetailEntity) items.getItem(i)).getTitle());
            }
            return titles;
        }
        return titles;
    }

    @Test
    public void theAddonsOfTheClassAreListed() throws Exception {
        // searchContent carries the type id as text, so the resource of type 772 must not be
        // listed.
        Intent intent = new Intent().putExtra("type", 1).putExtra("searchContent", "771").putExtra("title", "Creatures");
        final AddonClassfyListActivity screen = Robolectric.buildActivity(AddonClassfyListActivity.class, intent).setup().get();
        waitFor(() -> !listed(screen).isEmpty());
        assertEquals(Collections.singletonList("Cows"), listed(screen));
    }
}
