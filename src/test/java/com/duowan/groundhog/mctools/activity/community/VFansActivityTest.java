/*
 * Opens fan group 302 from the shared seed, where Steve is master and Alex a member, and checks
 * its page, its tabs and the active-members screen against the replacement server. Tabs are
 * reached by clicking their title, then taking the view of the first fragment of the expected
 * class. Joins and member lists are checked against rows the tests add to the store before
 * opening. The last test points the HTTP host at a one-shot failing server to check that a failed
 * load-more can be asked again.
 */
package com.duowan.groundhog.mctools.activity.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.XorCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * A fan group: its posts and members; joining it makes the user a member at the server; its tabs
 * list the master's posts (a tap opens one) and the members (a tap opens one's page), and the
 * week's active members ranked.
 */
@RunWith(RobolectricTestRunner.class)
public class VFansActivityTest extends SignedInScreenTest {

    @Test
    public void theGroupShowsItsPostsAndAJoinIsStored() throws Exception {
        // Zoe is added as a user but not as a member, so the page must offer her the join button.
        server.store.add("users", json("{\"userId\":9,\"nickName\":\"Zoe\"}"));
        signInAs(9, "Zoe");

        VFansActivity group = open(VFansActivity.class, new Intent().putExtra("groupId", 302L));
        shown(group, "Group post");
        // The count 2 comes from the seed's two members of group 302, Steve and Alex.
        shown(group, "成员 2");

        tap(shown(group, "加入该圈"));
        // The seed holds three forumMembers rows, so the join is a fourth at index 3, which must
        // carry Zoe's id 9.
        main.await(() -> server.store.list("forumMembers").size() == 4);
        assertEquals(9, server.store.list("forumMembers").get(3).get("userId").getAsLong());
        shown(group, "已加入");
    }

    /** The group's page of the given class once the user has picked its tab. */
    private View tab(VFansActivity group, String title, Class<?> type) throws Exception {
        // shown() waits for the tab title to appear before it is clicked.
        shown(group, title).performClick();
        // The first fragment of the given class wins; its view is returned so later finds stay
        // within that tab.
        for (Fragment f : group.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void theMastersTabListsTheMastersPostsAndATapOpensOne() throws Exception {
        // Adds a group-302 post by Steve, the master, for the master's tab to show.
        server.store.add("posts", json("{\"id\":4,\"tiebaId\":302,\"userId\":7,\"title\":\"Master post\",\"content\":\"From the master\",\"group\":1}"));
        signInSteve();
        VFansActivity group = open(VFansActivity.class, new Intent().putExtra("groupId", 302L));
        View posts = tab(group, "只看圈主", PostListFragment.class);
        main.await(() -> find(posts, "Master post") != null);
        // The seed's group post is by Alex, not the master, so it must be absent from this tab.
        assertNull(find(posts, "Group post"));

        tap(find(posts, "Master post"));
        Intent detail = opened(group);
        assertEquals(VFansTopicDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("4", detail.getStringExtra("postId"));
        // The opened post screen gets the post id as a string but the forum id as a long.
        assertEquals(302, detail.getLongExtra("forumId", 0));
    }

    @Test
    public void theMembersTabShowsTheMasterOfAGroupWithNoManagers() throws Exception {
        signInSteve();
        VFansActivity group = open(VFansActivity.class, new Intent().putExtra("groupId", 302L));
        // The seed gives group 302 only a master and a member, no manager, so the master must
        // still appear.
        View members = tab(group, "成员", GroupMemberFragment.class);
        main.await(() -> find(members, "Alex") != null);
        assertNotNull(find(members, "Steve"));
    }

    @Test
    public void theMembersTabListsTheGroupsMembersAndTheWeeksActiveOnes() throws Exception {
        server.store.add("users", json("{\"userId\":9,\"nickName\":\"Zoe\",\"avatarUrl\":\"\"}"));
        // Zoe becomes a manager of 302, so the list holds a master, a manager and a member.
        server.store.add("forumMembers", json("{\"tiebaId\":302,\"userId\":9,\"role\":\"manager\"}"));
        signInSteve();
        VFansActivity group = open(VFansActivity.class, new Intent().putExtra("groupId", 302L));
        View members = tab(group, "成员", GroupMemberFragment.class);
        main.await(() -> find(members, "Alex") != null);
        assertEquals(0xffe99e29, find(members, "Steve").getCurrentTextColor()); // the master first, marked
        assertNotNull(find(members, "Zoe")); // the manager beside him
        tap(find(members, "Alex"));
        Intent home = opened(group);
        assertEquals(UserHomePageActivity.class.getName(), home.getComponent().getClassName());
        // Alex's user id 8 is passed as a long extra.
        assertEquals(8, home.getLongExtra("userId", 0));

        // the week's active members, Alex (one post) ranked first
        group.findViewById(R.id.activity_member_layout).performClick();
        // open() retargets the intent the group page started at the active-members screen.
        VFansActivitymemberActivity active = open(VFansActivitymemberActivity.class, opened(group));
        // The name view sits inside its row; the loop below climbs parents until one holds the
        // rank number.
        View row = shown(active, "Alex");
        while (row.findViewById(R.id.rank_num) == null) row = (View) row.getParent();
        assertEquals("1", ((TextView) row.findViewById(R.id.rank_num)).getText().toString());
        shown(active, "Steve");
        tap(row);
        // Tapping the ranked row opens that member's page with Alex's id 8.
        assertEquals(8, opened(active).getLongExtra("userId", 0));
    }

    @Test
    public void aFailedLoadMoreOfTheWorksIsAskedAgain() throws Exception {
        // 21 works by Alex, ids 901 to 921 titled 'Work 1' to 'Work 21': one more than the first
        // page's 20, so exactly one is left for load-more.
        for (int i = 1; i <= 21; i++) server.store.add("articles", json("{\"id\":" + (900 + i) + ",\"userId\":8,\"title\":\"Work " + i + "\"}"));
        signInSteve();
        VFansActivity group = open(VFansActivity.class, new Intent().putExtra("groupId", 302L));
        tab(group, "作品", WorkListFragment.class);
        WorkListFragment fragment = (WorkListFragment) group.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof WorkListFragment).findFirst().get();
        // Waits for the first page of 20 before asking for more.
        main.await(() -> fragment.items.size() == 20);

        // The real host is kept so it can be switched back after the failure.
        String host = HttpEngine.serverHost;
        MockWebServer busy = new MockWebServer(); // the next page's request answered with an error
        // The error body is encrypted with XorCipher under the cached value, so the app can read
        // its message 'busy' and show it.
        busy.enqueue(new MockResponse().setBody(XorCipher.encrypt("{\"code\":500,\"msg\":\"busy\"}", CachedValueHolder.getCachedValue())));
        busy.start();
        HttpEngine.serverHost = "http://" + busy.getHostName() + ":" + busy.getPort();
        fragment.onLoadMore();
        // The toast with the server's message is the sign the failed request has been handled.
        main.await(() -> "busy".equals(ShadowToast.getTextOfLatestToast()));
        // The host is restored and the one-shot server shut down before the retry, so the second
        // load-more reaches the replacement server that holds the 21st work.
        HttpEngine.serverHost = host;
        busy.shutdown();
        fragment.onLoadMore();
        // The retry must append the missing 21st work rather than stay stuck after the failure.
        main.await(() -> fragment.items.size() == 21);
        assertEquals("Work 21", fragment.items.get(20).getTitle());
    }
}
