/*
 * Drives McResourceSearchActivity against the AccountServer rule, whose store each test fills
 * through account.add. Map searches are typed into the action bar's custom view or picked from hot
 * words, and results are read from resultFragment's list. The load-more test points
 * HttpEngine.serverHost at a MockWebServer that answers every request with 500 and records the
 * search paths it was asked for. The headline test starts the main screen first so the config's
 * search kinds reach MyApplication before the search screen opens from the news tab. onScreen lays
 * out the window at display size and keeps only the texts actually in sight.
 */
package com.duowan.groundhog.mctools.activity.fragment;

import static com.duowan.groundhog.mctools.activity.headlines.HeadlinesFragment2Test.texts;
import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.duowan.groundhog.mctools.activity.MainActivityTest;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.server.ServerTestBase;
import com.selbezo.pesdk.mcfloat.util.LauncherUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Searching maps from the maps screen: the typed or tapped hot word goes to the server, the found maps are listed
 * (a next page that failed is asked for again);
 * searching headlines from the headlines tab in the kinds the server's config names.
 */
@RunWith(RobolectricTestRunner.class)
public class McResourceSearchActivityTest {

    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void aWordFindsTheServersMapsAndIsCountedAsSearched() throws Exception {
        // Only id 31 has both baseTypeId 1 and the word, so it alone should be listed: 32 lacks
        // the word and 33 is of another type.
        account.add("resources", "{\"id\":31,\"baseTypeId\":1,\"title\":\"Castle keep\"}");
        account.add("resources", "{\"id\":32,\"baseTypeId\":1,\"title\":\"Sky island\"}");
        account.add("resources", "{\"id\":33,\"baseTypeId\":2,\"title\":\"Castle skin\"}");
        // baseTypeId 1 limits the search to resources of that type.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), McResourceSearchActivity.class).putExtra("baseTypeId", 1);
        McResourceSearchActivity activity = Robolectric.buildActivity(McResourceSearchActivity.class, intent).setup().get();

        View bar = activity.getSupportActionBar().getCustomView();
        ((EditText) bar.findViewById(R.id.search_txt)).setText("Castle");
        bar.findViewById(R.id.search_action).performClick();

        waitMain(() -> activity.resultFragment != null && activity.resultFragment.getView() != null);
        ListView list = (ListView) activity.resultFragment.getView().findViewById(R.id.listview);
        waitMain(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        ListAdapter found = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        // texts collects the text views of each row the adapter builds into rows.
        for (int i = 0; i < found.getCount(); i++) texts(found.getView(i, null, list), rows);
        assertTrue(rows.toString(), rows.contains("Castle keep"));
        assertFalse(rows.toString(), rows.contains("Sky island") || rows.contains("Castle skin"));
        // The searched word is recorded in the server's "searches" list, so the typed word must be
        // its first entry.
        assertEquals("Castle", account.server.store.list("searches").get(0).get("key").getAsString());
    }

    @Test
    public void aLoadMoreThatFailedAsksForTheSamePageAgain() throws Exception {
        account.add("resources", "{\"id\":31,\"baseTypeId\":1,\"title\":\"Castle keep\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), McResourceSearchActivity.class).putExtra("baseTypeId", 1);
        McResourceSearchActivity activity = Robolectric.buildActivity(McResourceSearchActivity.class, intent).setup().get();
        View bar = activity.getSupportActionBar().getCustomView();
        ((EditText) bar.findViewById(R.id.search_txt)).setText("Castle");
        bar.findViewById(R.id.search_action).performClick();
        // The first page must be listed before load-more is tried, so that only next pages go to
        // the failing server.
        waitMain(() -> activity.resultFragment != null && activity.resultFragment.getView() != null
                && ((ListView) activity.resultFragment.getView().findViewById(R.id.listview)).getAdapter().getCount() > 0);

        // the server fails each next page asked for
        List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<String>();
        MockWebServer web = new MockWebServer();
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only search requests are recorded; the "&t=" time stamp differs from request to
                // request, so it is stripped before the two paths are compared.
                if (request.getPath().contains("/searches-")) asked.add(request.getPath().replaceAll("&t=\\d+", "")); // less its time stamp
                return new MockResponse().setResponseCode(500);
            }
        });
        web.start();
        try {
            // The host is switched only after the first page has loaded, so every request from
            // here on fails.
            HttpEngine.serverHost = "http://" + web.getHostName() + ":" + web.getPort();
            activity.resultFragment.onLoadMore();
            // The wait ends once one failed request is recorded and the forbidden layer is hidden.
            waitMain(() -> asked.size() == 1 && activity.forbiddenLayer.getVisibility() == View.GONE);
            activity.resultFragment.onLoadMore(); // scrolled to the end again
            waitMain(() -> asked.size() == 2);
            // Equal paths mean the page number was not advanced past the page that failed.
            assertEquals(asked.get(0), asked.get(1));
        } finally {
            ServerTestBase.settle();
            web.shutdown();
        }
    }

    @Test
    public void theServersHotWordsShowAndOneTappedIsSearched() throws Exception {
        account.add("resources", "{\"id\":31,\"baseTypeId\":1,\"title\":\"Castle keep\"}");
        account.add("resources", "{\"id\":32,\"baseTypeId\":1,\"title\":\"Sky island\"}");
        // Only the type 1 word matches the activity's baseTypeId 1, so "Steve" must not appear in
        // the hot-word line.
        account.add("searches", "{\"type\":1,\"key\":\"Sky\"}");
        account.add("searches", "{\"type\":2,\"key\":\"Steve\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), McResourceSearchActivity.class).putExtra("baseTypeId", 1);
        McResourceSearchActivity activity = Robolectric.buildActivity(McResourceSearchActivity.class, intent).setup().get();

        ViewGroup line = (ViewGroup) activity.findViewById(R.id.hot_word_line1);
        waitMain(() -> line.getChildCount() > 0);
        List<String> words = new ArrayList<String>();
        texts(line, words);
        assertEquals("[Sky]", words.toString());
        // The word must also be in sight, not merely present in the view tree.
        assertTrue(onScreen(activity).toString(), onScreen(activity).contains("Sky"));

        line.getChildAt(0).performClick();
        // the search starts half a second after the tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitMain(() -> activity.resultFragment != null && activity.resultFragment.getView() != null
                && ((ListView) activity.resultFragment.getView().findViewById(R.id.listview)).getAdapter() != null
                && ((ListView) activity.resultFragment.getView().findViewById(R.id.listview)).getAdapter().getCount() > 0);
        List<String> rows = onScreen(activity);
        assertTrue(rows.toString(), rows.contains("Sky island"));
        assertFalse(rows.toString(), rows.contains("Castle keep"));
    }

    @Test
    public void theHeadlineSearchOffersTheConfigsKindsAndFindsAWordOfATitleInTheChosenKind() throws Exception {
        // The config's searchClassifies names two kinds, typeIds 67 and 115, and each article
        // below falls in one of them.
        account.add("configFiles", "{\"name\":\"config-net-version\",\"content\":{\"searchClassifies\":"
                + "[{\"title\":\"新闻\",\"typeId\":67},{\"title\":\"攻略\",\"typeId\":115}]}}");
        account.add("articles", "{\"id\":501,\"typeId\":67,\"title\":\"Update 1.2 is out\"}");
        account.add("articles", "{\"id\":502,\"typeId\":115,\"title\":\"Your first night\"}");
        // The main screen starts with nobody signed in and with PrivateAnnotationNotify set to 1
        // in the launcher prefs.
        MyApplication.getInstance().logout(); // nobody signed in
        LauncherUtil.getPrefs(0).edit().putInt("PrivateAnnotationNotify", 1).commit();
        MainActivity main = MainActivityTest.start();
        // The kinds reach searchClassifies only after the config is fetched, and the search screen
        // reads them when it is built, so the test waits for them first.
        waitMain(() -> !MyApplication.getInstance().searchClassifies.isEmpty());
        main.findViewById(R.id.bm_news_layout).performClick();
        // right_btn on the news tab starts the search screen; its intent is then used to build the
        // activity.
        main.findViewById(R.id.right_btn).performClick();
        McResourceSearchActivity activity = Robolectric.buildActivity(McResourceSearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        View bar = activity.getSupportActionBar().getCustomView();
        Spinner kinds = (Spinner) bar.findViewById(R.id.action_bar_spinner);
        assertEquals("[新闻, 攻略]", "[" + kinds.getAdapter().getItem(0) + ", " + kinds.getAdapter().getItem(1) + "]");
        ((EditText) bar.findViewById(R.id.search_txt)).setText("Update");
        bar.findViewById(R.id.search_action).performClick();
        waitMain(() -> onScreen(activity).contains("Update 1.2 is out"));
        assertTrue(onScreen(activity).toString(), onScreen(activity).contains("Update 1.2 is out"));

        // another kind searches the word again: the news is no guide
        kinds.setSelection(1);
        String nothing = activity.getString(R.string.search_nothing_found);
        waitMain(() -> onScreen(activity).contains(nothing));
        assertFalse(onScreen(activity).toString(), onScreen(activity).contains("Update 1.2 is out"));
        assertTrue(onScreen(activity).toString(), onScreen(activity).contains(nothing));
    }

    /** The texts laid out in sight on the screen: shown, with a visible part in the window. */
    static List<String> onScreen(Activity activity) {
        // Measuring and laying out the decor view at display size gives every view real bounds, so
        // getGlobalVisibleRect can tell which views fall inside the window.
        View root = activity.getWindow().getDecorView();
        int w = activity.getResources().getDisplayMetrics().widthPixels, h = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        List<String> out = new ArrayList<String>();
        inSight(root, out);
        return out;
    }

    private static void inSight(View v, List<String> out) {
        // A view that is hidden or has no visible part is skipped together with its children; a
        // visible TextView adds its text and a visible group recurses into its children.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) inSight(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
