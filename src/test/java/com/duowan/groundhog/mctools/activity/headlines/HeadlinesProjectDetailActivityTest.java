/*
 * Drives the headline project detail screen under Robolectric and checks which texts its article
 * list renders, against either the fake account server of the AccountServer rule or a
 * MockWebServer that answers chosen paths. The helper shown builds every adapter row and gathers
 * its texts, and waitMain polls it until the asynchronously loaded articles appear. Tests that use
 * a MockWebServer repoint the static HttpEngine.serverHost at it, so every request the app makes
 * after that goes there. They call ServerTestBase.settle before reading recorded requests and
 * again before shutting the server down.
 */
package com.duowan.groundhog.mctools.activity.headlines;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.server.ServerTestBase;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.XorCipher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** A headline project (an article group) opened from the feed: its title and its articles from the server. */
@RunWith(RobolectricTestRunner.class)
public class HeadlinesProjectDetailActivityTest {

    /**
     * The rule's fake server keeps a store that tests fill with add and edit through server.store.
     * Tests that need answers chosen per path use their own MockWebServer instead.
     */
    @Rule
    public AccountServer account = new AccountServer();

    /**
     * Walks every row the list adapter holds, not only those laid out on screen, and collects the
     * texts of each row into one flat list that assertions can search.
     */
    private static List<String> shown(ListView l) {
        List<String> out = new ArrayList<String>();
        // Passing null as the convert view makes the adapter build a fresh row for every index, so
        // the result does not depend on recycled views.
        for (int i = 0; i < l.getAdapter().getCount(); i++) HeadlinesFragment2Test.texts(l.getAdapter().getView(i, null, l), out);
        return out;
    }

    @Test
    public void theProjectShowsItsTitleAndArticles() throws Exception {
        // Article 9 has the same typeId 67 as article 8 but is not in group 3's articleIds, so it
        // must stay off the project's list.
        account.add("articles", "{\"id\":8,\"typeId\":67,\"title\":\"Caves update\"}");
        account.add("articles", "{\"id\":9,\"typeId\":67,\"title\":\"Not in it\"}");
        account.add("articleGroups", "{\"id\":3,\"title\":\"Redstone week\",\"introduction\":\"All about redstone\",\"articleIds\":[8]}");
        // A new navigator replaces the static instance, so getInstance below returns one made for
        // this test.
        HeadlineNavigator.instance = new HeadlineNavigator();
        Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
        // openProject only starts an activity from the given context, so a bare activity is enough
        // as the feed. The started intent is then used to build the detail screen with the same
        // extras.
        HeadlineNavigator.getInstance().openProject(feed, "Redstone week", 3);
        Intent intent = shadowOf(feed).getNextStartedActivity();
        assertEquals(HeadlinesProjectDetailActivity.class.getName(), intent.getComponent().getClassName());

        HeadlinesProjectDetailActivity activity = Robolectric.buildActivity(HeadlinesProjectDetailActivity.class, intent).setup().get();
        ListView articles = HeadlinesFragment2Test.list(activity.getWindow().getDecorView());
        waitMain(() -> shown(articles).contains("Caves update"));
        List<String> texts = shown(articles);
        // The group's title and introduction appear as rows of the same list, next to its
        // articles.
        assertTrue(texts.toString(), texts.contains("Redstone week") && texts.contains("All about redstone"));
        assertTrue(texts.toString(), texts.contains("Caves update") && !texts.contains("Not in it"));
    }

    /**
     * Counts the ListViews in a view tree without looking inside a ListView itself. A decor
     * holding a single project fragment gives 1; a second copy of the fragment, restored alongside
     * a new one, would give 2.
     */
    private static int lists(View v) {
        if (v instanceof ListView) return 1;
        int n = 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += lists(((ViewGroup) v).getChildAt(i));
        }
        return n;
    }

    @Test
    public void aRecreatedScreenShowsTheProjectOnce() throws Exception {
        account.add("articles", "{\"id\":8,\"typeId\":67,\"title\":\"Caves update\"}");
        account.add("articleGroups", "{\"id\":3,\"title\":\"Redstone week\",\"introduction\":\"All about redstone\",\"articleIds\":[8]}");
        // The screen reads the group to show from the "title" and "articleGroupId" extras.
        Intent intent = new Intent().putExtra("title", "Redstone week").putExtra("articleGroupId", 3);
        ActivityController<HeadlinesProjectDetailActivity> controller = Robolectric.buildActivity(HeadlinesProjectDetailActivity.class, intent).setup();
        waitMain(() -> shown(HeadlinesFragment2Test.list(controller.get().getWindow().getDecorView())).contains("Caves update"));

        // recreate tears the activity down and builds it again from saved state, as a rotation
        // does. The count below then checks that only one list is shown afterwards.
        controller.recreate();
        View decor = controller.get().getWindow().getDecorView();
        waitMain(() -> shown(HeadlinesFragment2Test.list(decor)).contains("Caves update"));
        assertEquals(1, lists(decor));
        assertTrue(shown(HeadlinesFragment2Test.list(decor)).toString(), shown(HeadlinesFragment2Test.list(decor)).contains("Caves update"));
    }

    @Test
    public void aRecreatedProjectAsksOnlyForItsOwnProject() throws Exception {
        // No dispatcher is set, because the test only inspects the paths that were requested, not
        // the answers.
        MockWebServer web = new MockWebServer();
        web.start();
        try {
            HttpEngine.serverHost = "http://" + web.getHostName() + ":" + web.getPort();
            ActivityController<HeadlinesProjectDetailActivity> controller = Robolectric.buildActivity(HeadlinesProjectDetailActivity.class,
                    new Intent().putExtra("title", "Redstone week").putExtra("articleGroupId", 3)).setup();
            controller.recreate();
            ServerTestBase.settle();
            // Takes exactly as many requests as were recorded, so takeRequest never waits for one
            // that will not come. Paths follow detail-<groupId>-<page>-<size>, so "detail-0-"
            // would be a request for group 0, from a screen that had lost its id.
            for (int n = web.getRequestCount(); n > 0; n--) {
                String path = web.takeRequest().getPath();
                assertFalse(path, path.contains("detail-0-"));
            }
        } finally {
            ServerTestBase.settle();
            web.shutdown();
        }
    }

    @Test
    public void aRetryAfterGoingOfflineListsTheProjectFromItsFirstPage() throws Exception {
        MockWebServer web = new MockWebServer();
        // Answers only paths of the form /articleGroup/detail-3-<page>-20; anything else gets 404.
        // For example, page 2 returns one article with id 2 titled "Page 2", and page 3 returns an
        // empty item list. Each body is encrypted with XorCipher under CachedValueHolder's cached
        // value before it is sent.
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // pages 1 and 2 hold an article each, page 3 none
                Matcher m = Pattern.compile("/articleGroup/detail-3-(\\d+)-20").matcher(request.getPath());
                if (!m.find()) return new MockResponse().setResponseCode(404);
                String items = Integer.parseInt(m.group(1)) > 2 ? "[]" : "[{\"article\":{\"id\":" + m.group(1) + ",\"title\":\"Page " + m.group(1) + "\"}}]";
                return new MockResponse().setBody(XorCipher.encrypt("{\"code\":200,\"msg\":\"ok\",\"result\":{\"articleGroup\":{\"id\":3,\"title\":\"Redstone week\"},\"articleGroupItems\":" + items + "}}", CachedValueHolder.getCachedValue()));
            }
        });
        web.start();
        try {
            HttpEngine.serverHost = "http://" + web.getHostName() + ":" + web.getPort();
            HeadlinesProjectDetailActivity activity = Robolectric.buildActivity(HeadlinesProjectDetailActivity.class,
                    new Intent().putExtra("title", "Redstone week").putExtra("articleGroupId", 3)).setup().get();
            ListView articles = HeadlinesFragment2Test.list(activity.getWindow().getDecorView());
            // The fragment is fetched so that onLoadMore can be called directly instead of
            // scrolling the list.
            HeadlinesProjectDetailFragment fragment = (HeadlinesProjectDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
            waitMain(() -> shown(articles).contains("Page 1"));
            fragment.onLoadMore();
            waitMain(() -> shown(articles).contains("Page 2"));
            fragment.onLoadMore(); // the empty page 3: the end
            // The three loads ask for pages 1, 2 and 3, so the paging is at its end before the
            // network goes away.
            waitMain(() -> web.getRequestCount() >= 3);
            ServerTestBase.settle();

            // Clearing the active network info makes the next load see no connection. The saved
            // info is put back before the retry click so the retry's request can go out.
            ConnectivityManager net = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo online = net.getActiveNetworkInfo();
            shadowOf(net).setActiveNetworkInfo(null);
            fragment.onLoadMore(); // offline: the list emptied, the retry button shown
            shadowOf(net).setActiveNetworkInfo(online);
            activity.findViewById(R.id.btn_conect).performClick();
            waitMain(() -> shown(articles).contains("Page 1"));
            // The retry must start again from page 1 with the list rebuilt. If it went on from the
            // earlier paging, it would ask for page 4 and never show "Page 1" again.
            assertTrue(shown(articles).toString(), shown(articles).contains("Page 1") && !shown(articles).contains("Page 2"));
        } finally {
            ServerTestBase.settle();
            web.shutdown();
        }
    }

    @Test
    public void aFailedPullToRefreshStopsItsIndicator() throws Exception {
        account.add("articles", "{\"id\":8,\"typeId\":67,\"title\":\"Caves update\"}");
        account.add("articleGroups", "{\"id\":3,\"title\":\"Redstone week\",\"introduction\":\"All about redstone\",\"articleIds\":[8]}");
        HeadlinesProjectDetailActivity activity = Robolectric.buildActivity(HeadlinesProjectDetailActivity.class,
                new Intent().putExtra("title", "Redstone week").putExtra("articleGroupId", 3)).setup().get();
        waitMain(() -> shown(HeadlinesFragment2Test.list(activity.getWindow().getDecorView())).contains("Caves update"));
        PullToRefreshListView pulled = (PullToRefreshListView) activity.findViewById(R.id.map_list);
        account.server.store.remove("articleGroups", g -> g.get("id").getAsLong() == 3); // the server answers the refresh with an error
        // setRefreshing shows the indicator and starts a reload. After the store change that
        // reload fails, and the indicator must still clear.
        pulled.setRefreshing();
        assertTrue(pulled.isRefreshing());
        waitMain(() -> !pulled.isRefreshing());
        assertFalse(pulled.isRefreshing());
    }
}
