package com.duowan.groundhog.mctools.activity.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.selbezo.model.entity.community.Forum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The community tab of the main screen: its hot page lists the server's posts, its attention page
 * the posts of the users followed, its community page the forums (a tap opens one) under the fan groups.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTabsFragmentTest extends SignedInScreenTest {

    @Test
    public void theTabOpenedFromTheMainScreenShowsThePosts() throws Exception {
        signInSteve();
        MainActivity home = open(MainActivity.class, new Intent());
        home.findViewById(R.id.community_layout).performClick();
        shown(home, "Welcome post");
    }

    /** The community tab's page (of the given class) once the user has tapped its tab. */
    private View page(MainActivity home, String tab, Class<?> type) throws Exception {
        home.findViewById(R.id.community_layout).performClick();
        Fragment tabs = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.detail_viewpager + ":3");
        Fragment[] page = new Fragment[1];
        main.await(() -> (page[0] = tabs.getChildFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().orElse(null)) != null);
        find(tabs.getView(), tab).performClick();
        return page[0].getView();
    }

    @Test
    public void theAttentionPageListsThePostsOfTheUsersFollowed() throws Exception {
        signInSteve();
        server.store.add("follows", json("{\"userId\":7,\"targetId\":8}"));
        MainActivity home = open(MainActivity.class, new Intent());
        View attention = page(home, "关注", AttentionFragment.class);
        main.await(() -> find(attention, "Lucky coins") != null);
        assertNotNull(find(attention, "Group post"));
        assertNull(find(attention, "Welcome post"));

        tap(find(attention, "Lucky coins"));
        assertEquals("2", opened(home).getStringExtra("postId"));
    }

    @Test
    public void theCommunityPageListsTheForumsAndATapOpensOne() throws Exception {
        signInSteve();
        server.store.byId("forums", 302).addProperty("typeId", 2); // the fan groups it heads with
        MainActivity home = open(MainActivity.class, new Intent());
        View forums = page(home, "社区", AddCommunityFragment.class);
        main.await(() -> find(forums, "General") != null && find(forums, "Fans") != null);
        tap(find(forums, "General"));
        Intent forum = opened(home);
        assertEquals(ForumActivity.class.getName(), forum.getComponent().getClassName());
        assertEquals(301, ((Forum) forum.getSerializableExtra("forum")).id);
    }
}
