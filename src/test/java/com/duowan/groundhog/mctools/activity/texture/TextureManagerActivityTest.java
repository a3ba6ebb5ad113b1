package com.duowan.groundhog.mctools.activity.texture;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.start.StartApp;
import com.selbezo.app.widget.ListRows;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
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

/** The texture packs from the server: the ranking page lists the packs on screen (no retry button over them), most downloaded first, and none of another kind. */
@RunWith(RobolectricTestRunner.class)
public class TextureManagerActivityTest extends ServerTestBase {
    @Override
    protected String seed() {
        return "{\"resources\":[{\"id\":4001,\"baseTypeId\":4,\"typeId\":41,\"title\":\"Faithful\",\"status\":1,\"createTime\":2000},"
                + "{\"id\":4002,\"baseTypeId\":4,\"typeId\":42,\"title\":\"Sphax\",\"status\":1,\"createTime\":1000},"
                + "{\"id\":2001,\"baseTypeId\":1,\"typeId\":31,\"title\":\"Sky Island\",\"status\":1}],"
                + "\"downloads\":[{\"resourceId\":4002},{\"resourceId\":4002},{\"resourceId\":4001},{\"resourceId\":2001}]}";
    }

    /** The texture page the screen shows. */
    static View shownPage(android.support.v4.app.FragmentActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof TextureListFragment && f.getView() != null && f.getUserVisibleHint()) return f.getView();
        }
        return null;
    }

    /** The list of the texture page the screen shows. */
    static ListView shownList(android.support.v4.app.FragmentActivity screen) {
        View page = shownPage(screen);
        return page == null ? null : ((PullToRefreshListView) page.findViewById(R.id.item_list)).getrefreshableView();
    }

    /** The packs a texture list page of the screen shows. */
    static List<String> listed(android.support.v4.app.FragmentActivity screen) {
        List<String> titles = new ArrayList<String>();
        ListAdapter items = shownList(screen) == null ? null : shownList(screen).getAdapter();
        for (int i = 0; items != null && i < items.getCount(); i++) {
            if (items.getItem(i) instanceof ResourceDetailEntity) titles.add(((ResourceDetailEntity) items.getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void theRankingListsThePacksMostDownloadedFirst() throws Exception {
        final TextureManagerActivity screen = Robolectric.buildActivity(TextureManagerActivity.class).setup().get();
        // the pages come once the app's first start task is done (at most 4.5 s after the start)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.detail_viewpager);
        pager.setCurrentItem(1);
        waitFor(() -> listed(screen).size() >= 2);
        assertEquals(Arrays.asList("Sphax", "Faithful"), listed(screen));
        // the first row laid out on the screen
        waitFor(() -> ListRows.shown(shownList(screen), "Sphax") != null);
        // the no-network panel (its text and retry button) stays hidden while the list has rows
        assertFalse(shownPage(screen).findViewById(R.id.connect_btn).isShown());
        // a tap on the pack's title (its row's part that takes taps) opens the pack's detail
        View title = StartApp.withText(ListRows.shown(shownList(screen), "Sphax"), "Sphax");
        while (!title.isClickable() && !(title.getParent() instanceof ListView)) title = (View) title.getParent();
        title.performClick();
        assertEquals(TextureDetailActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.finish();
    }
}
