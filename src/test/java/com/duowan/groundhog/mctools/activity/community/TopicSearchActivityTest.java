/*
 * Exercises the topic screens against a seed of its own: three topics, two in forum 5 and one in
 * forum 6, and two forum-5 posts each tied to one topic. The chooser tests open the topic search
 * screen for forum 5 and read its list through the adapter wrapped under the list's header
 * adapter. They cover the first load, a narrowing search, a quick second search that must win over
 * the first, and a retry after starting offline. The last test moves from the topic list to a
 * topic's page and from there to one of its posts.
 */
package com.duowan.groundhog.mctools.activity.community;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.community.MTopic;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Choosing a topic for a post: a forum's topics from the server, searched, one handed back; the
 * topics page: a tapped topic opens its page, headed by the topic, listing its posts.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicSearchActivityTest extends SignedInScreenTest {

    /**
     * Replaces the shared seed entirely, so these tests have no users, forums or messages, only
     * the topics and posts below.
     */
    @Override
    protected String seed() {
        return "{\"topics\":[{\"id\":1,\"title\":\"Maps share\",\"tiebaId\":5},"
                + "{\"id\":2,\"title\":\"Skins\",\"tiebaId\":5,\"introduction\":\"All about skins\"},{\"id\":3,\"title\":\"Maps elsewhere\",\"tiebaId\":6}],"
                + "\"posts\":[{\"id\":1,\"tiebaId\":5,\"title\":\"My island map\",\"topicIds\":[1]},"
                + "{\"id\":2,\"tiebaId\":5,\"title\":\"A red skin\",\"topicIds\":[2]}]}";
    }

    /**
     * The list's adapter is a HeaderViewListAdapter, so counting through the wrapped adapter gives
     * topic rows only, without header or footer views.
     */
    private static BaseAdapter topics(ListView list) {
        return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * Builds a fresh row for the position from the adapter instead of reading a laid-out child, so
     * it works whether or not the list has been measured; titles are shown wrapped in '#'.
     */
    private static String title(ListView list, int position) {
        View row = topics(list).getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txt_title)).getText().toString();
    }

    @Test
    public void theForumsTopicsAreListedSearchedAndTheTappedOneGoesBack() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicSearchActivity.class).putExtra("forumId", 5L);
        TopicSearchActivity activity = Robolectric.buildActivity(TopicSearchActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.topic_list);
        // Forum 5 owns topics 1 and 2 and topic 3 belongs to forum 6, so a count of 2 shows the
        // load was limited by the forumId extra.
        waitFor(() -> topics(list).getCount() == 2);
        assertEquals("#Maps share#", title(list, 0));
        assertEquals("#Skins#", title(list, 1));

        View bar = activity.getSupportActionBar().getCustomView();
        ((EditText) bar.findViewById(R.id.search_txt)).setText("Maps");
        bar.findViewById(R.id.search_action).performClick();
        // 'Maps' matches both 'Maps share' and 'Maps elsewhere', but the second is in forum 6, so
        // one row shows the search stays within the forum.
        waitFor(() -> topics(list).getCount() == 1);
        assertEquals("#Maps share#", title(list, 0));

        // The row is clicked directly, not through the list's item click; the pick must finish the
        // screen with RESULT_OK and the chosen MTopic as a serializable extra.
        topics(list).getView(0, null, list).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MTopic chosen = (MTopic) shadowOf(activity).getResultIntent().getSerializableExtra("selectedTopic");
        assertEquals(1, chosen.id);
    }

    @Test
    public void aSecondSearchAskedBeforeTheFirstsReplyListsOnlyItsOwnTopics() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicSearchActivity.class).putExtra("forumId", 5L);
        TopicSearchActivity activity = Robolectric.buildActivity(TopicSearchActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.topic_list);
        waitFor(() -> topics(list).getCount() == 2);

        View bar = activity.getSupportActionBar().getCustomView();
        ((EditText) bar.findViewById(R.id.search_txt)).setText("Maps");
        // Both searches are sent back to back with no wait between, so the reply to 'Maps' may
        // arrive after 'Skins' was asked.
        bar.findViewById(R.id.search_action).performClick();
        ((EditText) bar.findViewById(R.id.search_txt)).setText("Skins");
        bar.findViewById(R.id.search_action).performClick();
        settle();
        // 'Skins' matches only topic 2, so one row with that title shows a late reply for 'Maps'
        // neither replaced nor joined the list.
        assertEquals(1, topics(list).getCount());
        assertEquals("#Skins#", title(list, 0));
    }

    @Test
    public void aRetryWithAnEmptySearchBoxListsTheForumsTopicsOnceOnline() throws Exception {
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is cleared before the screen starts, so its first load sees no
        // connection; the original NetworkInfo is kept to restore it.
        NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicSearchActivity.class).putExtra("forumId", 5L);
        TopicSearchActivity activity = Robolectric.buildActivity(TopicSearchActivity.class, intent).setup().get();
        // With no network the screen shows its connect panel instead of loading.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect).getVisibility());
        shadowOf(net).setActiveNetworkInfo(online);
        // The retry runs with the search box still empty, so it must load the whole forum's two
        // topics rather than search.
        activity.findViewById(R.id.btn_connect).performClick();
        ListView list = (ListView) activity.findViewById(R.id.topic_list);
        waitFor(() -> topics(list).getCount() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.connect).getVisibility());
    }

    @Test
    public void theTopicsAreListedAndATappedTopicListsItsPosts() throws Exception {
        // The topic list screen takes no extras; its rows sit in the ListView inside a
        // PullToRefreshListView.
        MTopicActivity topics = Robolectric.buildActivity(MTopicActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) topics.findViewById(R.id.listview)).getrefreshableView();
        // Waits for at least three laid-out children, enough for the three seeded topics.
        waitFor(() -> list.getChildCount() >= 3);
        // tap() climbs from the title text to the row and fires the list's item click, as a real
        // touch would.
        tap(find(list, "Skins"));
        Intent detail = shadowOf(topics).getNextStartedActivity();
        // The topic 'Skins' has id 2, passed on as the long extra articleGroupId.
        assertEquals(2L, detail.getLongExtra("articleGroupId", 0));

        MTopicDetailActivity topic = Robolectric.buildActivity(MTopicDetailActivity.class, detail).setup().get();
        TextView intro = (TextView) topic.findViewById(R.id.tv_introduce);
        // The introduction 'All about skins' exists only on topic 2 in the seed, so this waits for
        // that topic's own data to arrive.
        waitFor(() -> intro.getText().toString().equals("All about skins"));
        // The first fragment is taken as the posts list; the post tied to topic 2 is 'A red skin',
        // id 2, handed on as a string postId.
        TopicFragment newest = (TopicFragment) topic.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> newest.getListView().getChildCount() > 0);
        tap(find(newest.getListView(), "A red skin"));
        assertEquals("2", shadowOf(topic).getNextStartedActivity().getStringExtra("postId"));
    }
}
