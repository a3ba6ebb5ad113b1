/*
 * Exercises the headlines fragment in a bare FragmentActivity against the account server: its tab
 * bar, the first tab's article list, the projects tab, a projects page made visible before it is
 * added, and the video and web tabs that appear once the server's tab config has been fetched and
 * saved. open resets the process-wide tab state and mounts the fragment, and tabTitles reads the
 * texts of the tab bar. layOut measures, lays out and draws the window so the pager settles on its
 * page, while list and withText search a view tree depth-first. Each test polls with waitMain
 * until the rows or page it needs appear, then clicks and reads the started intent from the
 * activity's shadow.
 */
package com.duowan.groundhog.mctools.activity.headlines;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.duowan.groundhog.mctools.activity.video.VideoDetailActivity;
import com.duowan.groundhog.mctools.activity.video.VideoHeadlinesFragment;
import com.duowan.groundhog.mctools.activity.web.WebDirectionsActivity;
import com.selbezo.model.Constant;
import com.selbezo.server.ServerTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The headlines tab: its tabs from the bundled list (or the server's), the first tab's articles and the projects tab's projects from the server, one opened; the server's video and web tabs. */
@RunWith(RobolectricTestRunner.class)
public class HeadlinesFragment2Test {

    @Rule
    public AccountServer account = new AccountServer();

    /**
     * Adds the text of every TextView in the tree to out, depth-first in child order; empty texts
     * are added too, which is why tabTitles drops one.
     */
    public static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Returns the first ListView met depth-first, the given view included, or null if there is
     * none.
     */
    static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = list(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void theTabsShowAndTheFirstListsTheServersArticlesWhichOpen() throws Exception {
        account.add("articles", "{\"id\":8,\"typeId\":67,\"title\":\"Caves update\",\"introduction\":\"New caves\"}");
        account.add("articles", "{\"id\":9,\"typeId\":115,\"title\":\"A guide\"}");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HeadlinesFragment2 fragment = open(activity);
        // These four bundled tabs are expected when no server tab config has been saved; open
        // clears the cached tab list first.
        assertEquals("[头条, 攻略, 专题, 漫画]", tabTitles(fragment).toString());

        View root = activity.getWindow().getDecorView();
        // Each poll lays out and draws the window, and that is what makes the pager settle and its
        // shown list start loading.
        waitMain(() -> {
            layOut(root);
            for (Fragment f : fragment.getChildFragmentManager().getFragments()) {
                if (f instanceof HeadlinesListFragment && f.getView() != null) {
                    ListView l = list(f.getView());
                    ListAdapter a = l.getAdapter();
                    // past the list's ad header and load-more footer
                    if (a != null && a.getCount() > l.getHeaderViewsCount() + l.getFooterViewsCount()) return true;
                }
            }
            return false;
        });
        // Relies on the first child fragment being the first tab's list; the cast fails if another
        // fragment comes first.
        HeadlinesListFragment first = (HeadlinesListFragment) fragment.getChildFragmentManager().getFragments().get(0);
        ListView list = list(first.getView());
        View row = null;
        // Takes the first adapter row that has a title view, which skips the ad header and any
        // other row without one.
        for (int i = 0; i < list.getAdapter().getCount() && row == null; i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (v.findViewById(R.id.title) != null) row = v;
        }
        assertEquals("Caves update", ((TextView) row.findViewById(R.id.title)).getText().toString());

        // The article opens through the row's sprend_action view, not through a list item click.
        row.findViewById(R.id.sprend_action).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebDirectionsActivity.class.getName(), open.getComponent().getClassName());
        // The id goes as a long extra named readw_cid, and news is set to true; the defaults 0 and
        // false make a missing extra fail.
        assertEquals(8L, open.getLongExtra("readw_cid", 0));
        assertTrue(open.getBooleanExtra("news", false));
    }

    /** The headlines tab on the screen, its tabs loaded (the bundled ones, or those the app keeps from its server). */
    static HeadlinesFragment2 open(FragmentActivity activity) throws InterruptedException {
        // MyApplication.tabList outlives a single test, so it is cleared to keep tabs from an
        // earlier test out.
        MyApplication.tabList.clear();
        // the navigator lives as long as the process: one made in an earlier test holds that test's database
        HeadlineNavigator.instance = new HeadlineNavigator();
        HeadlinesFragment2 fragment = new HeadlinesFragment2();
        // commitNow adds the fragment synchronously, so its view exists when the call returns; the
        // tabs still arrive later, hence the wait.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        waitMain(() -> fragment.tabs.size() > 0);
        return fragment;
    }

    static List<String> tabTitles(HeadlinesFragment2 fragment) {
        List<String> bar = new ArrayList<String>();
        texts(fragment.getView().findViewById(R.id.top_bar), bar);
        // remove("") drops only the first empty text, so a second empty text would stay in the
        // list.
        bar.remove("");
        return bar;
    }

    /**
     * Lays the screen out and draws it (the pager picks its shown page then, and scrolls to it) and
     * runs the main looper a little: the lists start loading a moment after they are shown.
     */
    static void layOut(View root) {
        // Uses the display's own size, unlike the fixed 720 by 1280 in HeadlinesComicFragmentTest.
        android.util.DisplayMetrics screen = root.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, screen.widthPixels, screen.heightPixels);
        root.draw(new Canvas(Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly, or null; callers
     * click the result directly, so a missing title ends in a NullPointerException.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theProjectsTabListsTheServersProjectsWhichOpen() throws Exception {
        account.add("articleGroups", "{\"id\":3,\"title\":\"Redstone week\",\"introduction\":\"All about redstone\"}");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HeadlinesFragment2 fragment = open(activity);

        // Switches tabs by clicking the title in the bar, as a user does, rather than by setting
        // the pager.
        withText(fragment.getView().findViewById(R.id.top_bar), "专题").performClick();
        // A one-element array lets the lambda hand back the row it finds.
        View[] row = new View[1];
        waitMain(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (Fragment f : fragment.getChildFragmentManager().getFragments()) {
                if (f instanceof HeadlineListFragment && f.getView() != null) {
                    ListView l = list(f.getView());
                    // Builds every data row between the header and the footer and keeps the last
                    // one; with one seeded project that is the only row, and a row found in an
                    // earlier poll stays set.
                    for (int i = l.getHeaderViewsCount(); i < l.getAdapter().getCount() - l.getFooterViewsCount(); i++) {
                        row[0] = l.getAdapter().getView(i, null, l);
                    }
                }
            }
            return row[0] != null;
        });
        assertEquals("Redstone week", ((TextView) row[0].findViewById(R.id.title)).getText().toString());
        assertEquals("All about redstone", ((TextView) row[0].findViewById(R.id.desc)).getText().toString());

        // The project opens through the row's action view.
        row[0].findViewById(R.id.action).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(HeadlinesProjectDetailActivity.class.getName(), open.getComponent().getClassName());
        // articleGroupId comes as an int extra, while the other screens here receive their ids as
        // strings or longs.
        assertEquals(3, open.getIntExtra("articleGroupId", 0));
        assertEquals("Redstone week", open.getStringExtra("title"));
    }

    @Test
    public void aProjectsPageShownBeforeItIsAddedListsItsFirstPageOnce() throws Exception {
        account.add("articleGroups", "{\"id\":3,\"title\":\"Redstone week\"}");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Built directly with the list's path template rather than through the headlines pager, so
        // that the visible hint can be set before the fragment is added.
        HeadlineListFragment page = new HeadlineListFragment("/articleGroup/list-{deviceType}-{pageNum}-{pageSize}.html");
        page.setUserVisibleHint(true); // as the pager does to its shown page before adding it
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        ListView list = list(page.getView());
        // Polls until the first page has a data row beyond the header and footer.
        waitMain(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
        });
        // After the first page shows, the looper runs another half second and
        // ServerTestBase.settle runs, giving any second load time to land before the count is
        // taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ServerTestBase.settle();
        // One project was seeded, so exactly one data row means the first page was listed once; a
        // count of 2 would mean it was added twice.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }

    @Test
    public void theServersTabsAddTheVideoTabWithItsVideosAndTheWebTab() throws Exception {
        // README's seed: among the start tasks the app fetches its config file headline_tabs
        account.server.store.load(Files.newBufferedReader(Paths.get("stubs/src/main/java/com/selbezo/server/seed-example.json")));
        // Gives the start tasks half a second of looper time to fetch the tab config from the
        // store just loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The config is saved under the app's files directory at HEADLINE_TABS_PATH, and the
        // file's existence marks that the fetch finished.
        File saved = new File(MyApplication.getInstance().getFilesDir(), Constant.HEADLINE_TABS_PATH);
        waitMain(saved::exists);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Opened only after the file exists, so open loads the server's tabs instead of the
        // bundled ones.
        HeadlinesFragment2 fragment = open(activity);
        // The server's config adds the video and web tabs to the four bundled ones, giving six.
        assertEquals("[头条, 视频, 攻略, 直播, 专题, 漫画]", tabTitles(fragment).toString());

        withText(fragment.getView().findViewById(R.id.top_bar), "视频").performClick();
        View root = activity.getWindow().getDecorView();
        View[] video = new View[1];
        // Every poll lays the screen out again, because the video row gets a height and a visible
        // rect only after layout.
        waitMain(() -> {
            layOut(root);
            for (Fragment f : fragment.getChildFragmentManager().getFragments()) {
                if (f instanceof VideoHeadlinesFragment && f.getView() != null) video[0] = withText(f.getView(), "Building a house");
            }
            // a row with height, inside the shown page of the pager
            return video[0] != null && video[0].getHeight() > 0 && video[0].getGlobalVisibleRect(new Rect());
        });
        assertTrue(video[0].getHeight() > 0 && video[0].getGlobalVisibleRect(new Rect()));
        ((View) video[0].getParent()).performClick(); // its row opens the video's page
        // The row click is expected to start the video's detail page, read back from the
        // activity's shadow.
        assertEquals(VideoDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        withText(fragment.getView().findViewById(R.id.top_bar), "直播").performClick();
        // The web tab is expected to load this page from the test server; base() gives the
        // server's root.
        String live = account.server.base() + "/files/live.html";
        waitMain(() -> {
            layOut(root);
            // The page's WebView is fetched twice per poll, and its last loaded URL is read
            // through the WebView's shadow.
            return HeadlinesWebFragmentTest.page(fragment) != null && live.equals(shadowOf(HeadlinesWebFragmentTest.page(fragment)).getLastLoadedUrl());
        });
        assertEquals(live, shadowOf(HeadlinesWebFragmentTest.page(fragment)).getLastLoadedUrl());
    }
}
