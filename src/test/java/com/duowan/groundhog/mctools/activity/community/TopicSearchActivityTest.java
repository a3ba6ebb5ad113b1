package com.duowan.groundhog.mctools.activity.community;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.community.MTopic;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Choosing a topic for a post: a forum's topics from the server, searched, one handed back. */
@RunWith(RobolectricTestRunner.class)
public class TopicSearchActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        File seed = tmp.newFile("seed.json");
        Files.write(seed.toPath(), ("{\"topics\":[{\"id\":1,\"title\":\"Maps share\",\"tiebaId\":5},"
                + "{\"id\":2,\"title\":\"Skins\",\"tiebaId\":5},{\"id\":3,\"title\":\"Maps elsewhere\",\"tiebaId\":6}]}")
                .getBytes(StandardCharsets.UTF_8));
        server = LocalServer.start(0, seed, tmp.newFolder("files"));
        HttpEngine.serverHost = server.base();
    }

    @After
    public void stopServer() {
        HttpEngine.serverHost = null;
        server.stop();
    }

    private static BaseAdapter topics(ListView list) {
        return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static String title(ListView list, int position) {
        View row = topics(list).getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txt_title)).getText().toString();
    }

    @Test
    public void theForumsTopicsAreListedSearchedAndTheTappedOneGoesBack() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicSearchActivity.class).putExtra("forumId", 5L);
        TopicSearchActivity activity = Robolectric.buildActivity(TopicSearchActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.topic_list);
        waitFor(() -> topics(list).getCount() == 2);
        assertEquals("#Maps share#", title(list, 0));
        assertEquals("#Skins#", title(list, 1));

        View bar = activity.getSupportActionBar().getCustomView();
        ((EditText) bar.findViewById(R.id.search_txt)).setText("Maps");
        bar.findViewById(R.id.search_action).performClick();
        waitFor(() -> topics(list).getCount() == 1);
        assertEquals("#Maps share#", title(list, 0));

        topics(list).getView(0, null, list).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MTopic chosen = (MTopic) shadowOf(activity).getResultIntent().getSerializableExtra("selectedTopic");
        assertEquals(1, chosen.id);
    }
}
