/*
 * Seeds the server with two config files and two resources, then lets the app's start tasks fetch
 * the configs. It then opens the map section on its 推荐 tab and the skin section on its 会员 tab, and
 * waits for each list to show the seeded paid or VIP resource. Helpers from
 * ResourceClassifyFragmentTest open a tab by its title and find a fragment's list; ListRows.shown
 * finds the row that holds a title.
 */
package com.duowan.groundhog.mctools.activity.resource;

import static com.duowan.groundhog.mctools.activity.fragment.ResourceClassifyFragmentTest.list;
import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.fragment.ResourceClassifyFragmentTest;
import com.duowan.groundhog.mctools.activity.map.MapManagerActivity;
import com.duowan.groundhog.mctools.activity.skin.SkinManagerActivity;
import com.duowan.groundhog.mctools.activity.skin.SkinResourceFragment;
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

/** The sections' 推荐 and 会员 tabs: shown for the kinds that the server's config files (fetched by a start task) name, they list the paid and the VIP resources. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTabsTest extends ServerTestBase {
    @Override
    protected String seed() {
        // recommend_tab_config lists [1-1] and [2-1], while vip_resource_config lists only [2-1].
        // The map (base type 1) carries payMoney and the skin (base type 2) carries vipPayMoney,
        // so each tab has exactly one entry to find.
        return "{\"configFiles\":[{\"name\":\"recommend_tab_config\",\"content\":\"[1-1],[2-1]\"},{\"name\":\"vip_resource_config\",\"content\":\"[2-1]\"}],"
                + "\"resources\":[{\"id\":2010,\"baseTypeId\":1,\"title\":\"Gold Mine\",\"status\":1,\"payMoney\":30},"
                + "{\"id\":2011,\"baseTypeId\":2,\"title\":\"Golden Knight\",\"status\":1,\"vipPayMoney\":10,\"texingLabel\":[{\"attributeId\":1678}]}]}";
    }

    /** The app's start tasks run after its start; the config files come. */
    private static void started() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Advances the main looper by five seconds so that pending and delayed start work runs
        // before the configs are polled for.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Waits until both settings are stored, since the tabs are built from them.
        waitFor(() -> SettingsStore.getRecommendTabConfig(app) != null && SettingsStore.getVipResourceConfig(app) != null);
    }

    @Test
    public void theMapSectionsRecommendedTabListsThePaidMap() throws Exception {
        started();
        MapManagerActivity screen = ResourceClassifyFragmentTest.openTab("推荐");
        ViewPager pager = (ViewPager) screen.findViewById(R.id.detail_viewpager);
        assertEquals("推荐", screen.getTabTitle(pager.getCurrentItem()));
        // Lets the pager create the current page's fragment before the fragment is looked up.
        ShadowLooper.idleMainLooper();
        // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, so the
        // current tab's fragment is found by that tag.
        Fragment tab = screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.detail_viewpager + ":" + pager.getCurrentItem());
        PullToRefreshExpandableListView list = (PullToRefreshExpandableListView) tab.getView().findViewById(R.id.item_list);
        // getrefreshableView returns the inner expandable list that holds the rows.
        waitFor(() -> ListRows.shown(list.getrefreshableView(), "Gold Mine") != null);
    }

    @Test
    public void theSkinSectionsVipTabListsTheVipSkin() throws Exception {
        started();
        SkinManagerActivity screen = Robolectric.buildActivity(SkinManagerActivity.class).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.detail_viewpager);
        // The VIP tab's position depends on the config, so the tabs are scanned by title instead
        // of assuming an index; if several match, the last one wins.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if ("会员".equals(screen.getTabTitle(i))) pager.setCurrentItem(i);
        }
        assertEquals("会员", screen.getTabTitle(pager.getCurrentItem()));
        waitFor(() -> ListRows.shown(list(screen, SkinResourceFragment.class, android.R.id.list), "Golden Knight") != null);
    }
}
