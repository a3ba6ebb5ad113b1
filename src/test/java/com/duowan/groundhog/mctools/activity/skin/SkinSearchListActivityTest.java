/*
 * Checks that SkinSearchListActivity, opened with a class id as its search content, lists the
 * server's skins of that class. The seed holds two classes and four resources, so only Knight and
 * Wizard (base type 2, class 21) should show: Cat is in class 22 and Sky Island is of base type 1.
 * Wizard (createTime 2000) comes before Knight (1000). The listed helper reads the titles from the
 * visible SkinResourceFragment's list, and both tests poll it through waitFor because the results
 * arrive asynchronously.
 */
package com.duowan.groundhog.mctools.activity.skin;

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
import java.util.Arrays;
import java.util.List;

/** A skin class chosen in the classes tab: the server's skins of that class are listed, newest first. */
@RunWith(RobolectricTestRunner.class)
public class SkinSearchListActivityTest extends ServerTestBase {
    @Override
    protected String seed() {
        return "{\"types\":[{\"id\":21,\"typeName\":\"Heroes\"},{\"id\":22,\"typeName\":\"Animals\"}],"
                + "\"resources\":[{\"id\":5001,\"baseTypeId\":2,\"typeId\":21,\"title\":\"Knight\",\"status\":1,\"createTime\":1000},"
                + "{\"id\":5002,\"baseTypeId\":2,\"typeId\":21,\"title\":\"Wizard\",\"status\":1,\"createTime\":2000},"
                + "{\"id\":5003,\"baseTypeId\":2,\"typeId\":22,\"title\":\"Cat\",\"status\":1,\"createTime\":3000},"
                + "{\"id\":2001,\"baseTypeId\":1,\"typeId\":21,\"title\":\"Sky Island\",\"status\":1,\"createTime\":4000}]}";
    }

    /** The titles the first result page lists. */
    private static List<String> listed(SkinSearchListActivity screen) {
        List<String> titles = new ArrayList<String>();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Only fragments that have a view and are visible to the user count, so titles from
            // pages the user cannot see are left out.
            if (!(f instanceof SkinResourceFragment) || f.getView() == null || !f.getUserVisibleHint()) continue;
            // The fragment's item_list view holds the actual ListView under the platform id
            // android.R.id.list, so the lookup goes through both ids.
            ListAdapter items = ((ListView) f.getView().findViewById(R.id.item_list).findViewById(android.R.id.list)).getAdapter();
            for (int i = 0; items != null && i < items.getCount(); i++) {
                // Only ResourceDetailEntity items are taken as skins; an adapter item of any other
                // type is skipped.
                if (items.getItem(i) instanceof ResourceDetailEntity) titles.add(((ResourceDetailEntity) items.getItem(i)).getTitle());
            }
        }
        return titles;
    }

    @Test
    public void theSkinsOfTheChosenClassAreListed() throws Exception {
        // as the classes tab opens it (ResourceClassifyFragment)
        Intent intent = new Intent().putExtra("searchContent", "21").putExtra("title", "Heroes").putExtra("type", 1);
        final SkinSearchListActivity screen = Robolectric.buildActivity(SkinSearchListActivity.class, intent).setup().get();
        // The test waits for at least two titles before the exact comparison, so a list that is
        // still partly loaded does not fail the assertion early.
        waitFor(() -> listed(screen).size() >= 2);
        assertEquals(Arrays.asList("Wizard", "Knight"), listed(screen));
    }

    @Test
    public void aShorterSecondPageIsAddedUnderTheFirst() throws Exception {
        // The 25 skins go into class 23, which the seed does not use, so these are the only
        // matches; their createTime values run from 1 to 25.
        for (int i = 1; i <= 25; i++) {
            server.store.add("resources", json("{\"id\":" + (6000 + i) + ",\"baseTypeId\":2,\"typeId\":23,\"title\":\"Robot " + i
                    + "\",\"status\":1,\"createTime\":" + i + "}"));
        }
        Intent intent = new Intent().putExtra("searchContent", "23").putExtra("title", "Robots").putExtra("type", 1);
        final SkinSearchListActivity screen = Robolectric.buildActivity(SkinSearchListActivity.class, intent).setup().get();
        // The first page is taken to hold 20 skins, which leaves 5 for the second page.
        waitFor(() -> listed(screen).size() == 20);
        // the list scrolled to its end asks for the next page
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // onLoadMore is called directly on the visible fragment, in place of scrolling the
            // list to its end.
            if (f instanceof SkinResourceFragment && f.getUserVisibleHint()) ((SkinResourceFragment) f).onLoadMore();
        }
        // Once the count changes from 20, the total must be 25 (20 + 5). This shows the second
        // page was appended rather than replacing the first.
        waitFor(() -> listed(screen).size() != 20);
        assertEquals(25, listed(screen).size());
    }
}
