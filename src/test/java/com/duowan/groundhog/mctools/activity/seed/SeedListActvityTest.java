/*
 * Serves one seed resource from the test server, whose ext2 value 123456 is the seed and whose
 * title names the world, then drives the seed list screen and the seed detail screen through
 * Robolectric. The seeds helper digs the list adapter out of the SeedListFragment once its view
 * exists. The first test waits on that adapter, builds a row, clicks its action button and reads
 * the level.dat written under the external storage's worlds folder. The second test opens a detail
 * id the server lacks and waits until the detail fragment shows its connect view.
 */
package com.duowan.groundhog.mctools.activity.seed;

import static com.duowan.groundhog.mctools.activity.fragment.ResourceClassifyFragmentTest.list;
import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.widget.ListRows;
import com.duowan.groundhog.mctools.activity.resource.InstalledGame;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.selbezo.pesdk.archive.Level;
import com.selbezo.pesdk.archive.io.LevelDataConverter;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The seeds from the server: listed by their seed on screen, and one made into a new world of the game from its row; a detail that fails to load shows the no-network panel. */
@RunWith(RobolectricTestRunner.class)
public class SeedListActvityTest extends ServerTestBase {
    @Override
    protected String seed() {
        // The data the ServerTestBase server starts with: one resource with id 8001, whose ext2 is
        // the seed the row shows and the world gets, and whose title becomes the world's folder
        // and level name.
        return "{\"resources\":[{\"id\":8001,\"baseTypeId\":8,\"typeId\":81,\"title\":\"Village\",\"status\":1,"
                + "\"ext1\":\"infinite\",\"ext2\":\"123456\",\"ext3\":\"1\",\"createTime\":1000}]}";
    }

    /**
     * Returns null until a SeedListFragment has a view, so callers must test for null before using
     * the adapter, which is taken from the pull-to-refresh view's inner expandable list.
     */
    private static ExpandableListAdapter seeds(SeedListActvity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof SeedListFragment && f.getView() != null) {
                return ((PullToRefreshExpandableListView) f.getView().findViewById(R.id.item_list)).getrefreshableView().getExpandableListAdapter();
            }
        }
        return null;
    }

    @Test
    public void theSeedIsListedAndMadeIntoAWorld() throws Exception {
        InstalledGame.install("1.2.10.2");
        final SeedListActvity screen = Robolectric.buildActivity(SeedListActvity.class).setup().get();
        // Waits for both the adapter and at least one group, because the rows arrive from the
        // server after the activity is set up.
        waitFor(() -> seeds(screen) != null && seeds(screen).getGroupCount() > 0);
        // Builds group 0's first child with no convertView and no parent, giving a fresh row whose
        // title and action button can be checked and clicked directly.
        View row = seeds(screen).getChildView(0, 0, false, null, null);
        assertEquals("123456", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // A second wait checks that the seed also reaches the rows on screen, found through the
        // shared list helper and ListRows.
        waitFor(() -> ListRows.shown(list(screen, SeedListFragment.class, android.R.id.list), "123456") != null);

        // Clicking the action button writes the world: its folder is the resource title Village,
        // and its seed is ext2 read as 123456L.
        row.findViewById(R.id.btn_action).performClick();
        File made = new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds/Village/level.dat");
        Level level = LevelDataConverter.read(made);
        assertEquals("Village", level.getLevelName());
        assertEquals(123456L, level.getRandomSeed());
    }

    @Test
    public void aSeedWhoseDetailFailsToLoadShowsTheNoNetworkPanel() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SeedDetailActivity.class).putExtra("detailId", "8002"); // no such seed on the server
        SeedDetailActivity screen = Robolectric.buildActivity(SeedDetailActivity.class, open).setup().get();
        // Returns false while no SeedDetailFragment has a view, and true only once the connect
        // panel is visible, so waitFor keeps polling until the failed load has been handled.
        waitFor(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof SeedDetailFragment && f.getView() != null) return f.getView().findViewById(R.id.connect).getVisibility() == View.VISIBLE;
            }
            return false;
        });
    }
}
