/*
 * Seeds a config file named "expand-package" plus a pack and the map it holds, and lets the app's
 * start tasks fetch the config into SettingsStore. It then opens MapManagerActivity, whose last
 * tab is the pack tab, and finds that tab's fragment by its pager tag. It waits for the pack's row
 * and taps its action, which must start ExpandPackDetailActivity with the pack id. Finally it
 * builds that activity from the intent and checks its map list and back button.
 */
package com.duowan.groundhog.mctools.activity.expandPack;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.map.MapManagerActivity;
import com.selbezo.app.widget.ListRows;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The map section's expansion-pack tab: shown as the server's config file (fetched by a start task) says, it lists the packs on screen, and a pack's row opens its detail, which lists the pack's resources. */
@RunWith(RobolectricTestRunner.class)
public class ExpandPackTabTest extends ServerTestBase {
    @Override
    protected String seed() {
        return "{\"configFiles\":[{\"name\":\"expand-package\",\"content\":\"[1-1]\"}],"
                + "\"resources\":[{\"id\":1101,\"baseTypeId\":11,\"typeId\":1,\"title\":\"Sky Pack\",\"status\":1,\"resourceIds\":[2001]},"
                + "{\"id\":2001,\"baseTypeId\":1,\"typeId\":31,\"title\":\"Sky Island\",\"status\":1}]}";
    }

    @Test
    public void theMapSectionListsThePackWhoseRowOpensItsDetail() throws Exception {
        // the app's start tasks run after its start
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> SettingsStore.getExpandPackageConfig(RuntimeEnvironment.getApplication()) != null);
        MapManagerActivity screen = Robolectric.buildActivity(MapManagerActivity.class).setup().get();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.detail_viewpager);
        // The pack tab is the last one, so its index is the page count minus one.
        int tab = pager.getAdapter().getCount() - 1;
        assertEquals("拓展包", screen.getTabTitle(tab));
        pager.setCurrentItem(tab);
        ShadowLooper.idleMainLooper();
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
        // which is how the tab's fragment is found here.
        Fragment packs = screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.detail_viewpager + ":" + tab);
        final ExpandableListView list = ((PullToRefreshExpandableListView) packs.getView().findViewById(R.id.item_list)).getrefreshableView();
        waitFor(() -> ListRows.shown(list, "Sky Pack") != null);
        ListRows.shown(list, "Sky Pack").findViewById(R.id.sprend_action).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExpandPackDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The pack id travels as the long extra "resourceId"; the default 0 would mean the extra
        // is missing.
        assertEquals(1101L, detail.getLongExtra("resourceId", 0));

        // the pack's detail lists its map, and its back button (the screen has no action bar) takes a tap
        ExpandPackDetailActivity pack = Robolectric.buildActivity(ExpandPackDetailActivity.class, detail).setup().get();
        final ListView maps = (ListView) pack.findViewById(R.id.map_list_layout).findViewById(R.id.listview);
        waitFor(() -> ListRows.shown(maps, "Sky Island") != null);
        View back = pack.findViewById(R.id.returnBack);
        // Requires the button to be shown with a real height, not merely present in the layout, so
        // that the click stands for a possible tap.
        assertTrue(back.isShown() && back.getHeight() > 0);
        back.performClick();
        assertTrue(pack.isFinishing());
    }
}
