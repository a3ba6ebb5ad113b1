package com.duowan.groundhog.mctools.activity.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.selbezo.model.entity.community.Forum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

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
        communityTab(home);
        shown(home, "Welcome post");
    }

    /** Taps the community tab once the main screen has its pages (set when the app's start task is done): the tab's fragment. */
    private Fragment communityTab(MainActivity home) throws Exception {
        ViewPager pager = home.findViewById(R.id.detail_viewpager);
        main.await(() -> pager.getAdapter() != null);
        home.findViewById(R.id.community_layout).performClick();
        // the pager makes the tab's page as it lays out, in the next frame
        Fragment[] tabs = new Fragment[1];
        main.await(() -> {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            return (tabs[0] = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.detail_viewpager + ":3")) != null;
        });
        return tabs[0];
    }

    /** The community tab's page (of the given class) once the user has tapped its tab. */
    private View page(MainActivity home, String tab, Class<?> type) throws Exception {
        Fragment tabs = communityTab(home);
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
