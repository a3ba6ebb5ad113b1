/*
 * Starts MainActivity and walks through its tabs. It opens the map tool from
 * ToolResourceFragment's grid, switches to the news tab and then the toolbox, and opens the
 * settings screen. Fragments are looked up by class among the support FragmentManager's fragments,
 * and each step waits with waitMain, because a fragment and its view exist only after the tab
 * switch has been processed.
 */
package com.duowan.groundhog.mctools.activity.fragment;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.duowan.groundhog.mctools.activity.headlines.HeadlinesFragment2;
import com.duowan.groundhog.mctools.activity.map.MapManagerActivity;
import com.duowan.groundhog.mctools.activity.setting.SystemSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen's tabs of this part: the tool grid opens a tool, the news tab shows the headlines, settings open. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /**
     * Returns the first fragment that is an instance of type, or null when none is added yet, so
     * the waits can poll for it.
     */
    private static <T extends Fragment> T find(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    @Test
    public void theToolGridOpensMapsAndTheNewsTabShowsHeadlines() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.detail_viewpager);
        waitMain(() -> pager.getAdapter() != null && find(main, ToolResourceFragment.class) != null);

        GridView grid = (GridView) find(main, ToolResourceFragment.class).getView().findViewById(R.id.gridview);
        // Finds the grid position whose name label reads the map text; if several match, the last
        // one wins, and -1 remains if none does.
        int map = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView name = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.name);
            if ("地图".equals(name.getText().toString())) map = i;
        }
        // A null view still makes the grid run its OnItemClickListener with this position.
        grid.performItemClick(null, map, map);
        assertEquals(MapManagerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.bm_news_layout).performClick();
        waitMain(() -> find(main, HeadlinesFragment2.class) != null);
        // The news tab sits at pager index 2.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(find(main, HeadlinesFragment2.class).isAdded());

        // the toolbox tells that no game is installed
        main.findViewById(R.id.bm_modify_layout).performClick();
        waitMain(() -> find(main, ToolboxFragment.class) != null && find(main, ToolboxFragment.class).getView() != null);
        TextView version = (TextView) find(main, ToolboxFragment.class).getView().findViewById(R.id.mc_ver);
        // Waits for the toolbox's version label to read the expected text, since the
        // installed-game check fills it later.
        waitMain(() -> "未安装".equals(version.getText().toString()));
        assertEquals("未安装", version.getText().toString());

        main.findViewById(R.id.sys_setting).performClick();
        assertEquals(SystemSettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
