package com.duowan.groundhog.mctools.activity.fragment;

import static com.duowan.groundhog.mctools.activity.headlines.HeadlinesFragment2Test.texts;
import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Searching maps from the maps screen: the typed or tapped hot word goes to the server, the found maps are listed. */
@RunWith(RobolectricTestRunner.class)
public class McResourceSearchActivityTest {

    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void aWordFindsTheServersMapsAndIsCountedAsSearched() throws Exception {
        account.add("resources", "{\"id\":31,\"baseTypeId\":1,\"title\":\"Castle keep\"}");
        account.add("resources", "{\"id\":32,\"baseTypeId\":1,\"title\":\"Sky island\"}");
        account.add("resources", "{\"id\":33,\"baseTypeId\":2,\"title\":\"Castle skin\"}");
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
        for (int i = 0; i < found.getCount(); i++) texts(found.getView(i, null, list), rows);
        assertTrue(rows.toString(), rows.contains("Castle keep"));
        assertFalse(rows.toString(), rows.contains("Sky island") || rows.contains("Castle skin"));
        assertEquals("Castle", account.server.store.list("searches").get(0).get("key").getAsString());
    }

    @Test
    public void theServersHotWordsShowAndOneTappedIsSearched() throws Exception {
        account.add("resources", "{\"id\":31,\"baseTypeId\":1,\"title\":\"Castle keep\"}");
        account.add("resources", "{\"id\":32,\"baseTypeId\":1,\"title\":\"Sky island\"}");
        account.add("searches", "{\"type\":1,\"key\":\"Sky\"}");
        account.add("searches", "{\"type\":2,\"key\":\"Steve\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), McResourceSearchActivity.class).putExtra("baseTypeId", 1);
        McResourceSearchActivity activity = Robolectric.buildActivity(McResourceSearchActivity.class, intent).setup().get();

        ViewGroup line = (ViewGroup) activity.findViewById(R.id.hot_word_line1);
        waitMain(() -> line.getChildCount() > 0);
        List<String> words = new ArrayList<String>();
        texts(line, words);
        assertEquals("[Sky]", words.toString());

        line.getChildAt(0).performClick();
        // the search starts half a second after the tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitMain(() -> activity.resultFragment != null && activity.resultFragment.getView() != null
                && ((ListView) activity.resultFragment.getView().findViewById(R.id.listview)).getAdapter() != null
                && ((ListView) activity.resultFragment.getView().findViewById(R.id.listview)).getAdapter().getCount() > 0);
        ListView list = (ListView) activity.resultFragment.getView().findViewById(R.id.listview);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) texts(list.getAdapter().getView(i, null, list), rows);
        assertTrue(rows.toString(), rows.contains("Sky island"));
        assertFalse(rows.toString(), rows.contains("Castle keep"));
    }
}
