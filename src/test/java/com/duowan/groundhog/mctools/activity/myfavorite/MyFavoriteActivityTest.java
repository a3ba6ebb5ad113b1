/*
 * Robolectric tests of MyFavoriteActivity, which pages through a user's favourite posts, articles
 * and resources fetched from the test server. The user is given by the "userId" extra, and the
 * title by "userName". listed collects row titles from every fragment of a given class that has a
 * view, and each test waits with waitFor until the expected rows arrive. The last three tests add
 * records to the store, then shownOnPage opens one page for a user who owns those favourites and
 * waits for the title's row to be laid out.
 */
package com.duowan.groundhog.mctools.activity.myfavorite;

import static com.duowan.groundhog.mctools.activity.fragment.ResourceClassifyFragmentTest.list;
import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.community.TopicDetailActivity;
import com.selbezo.app.widget.ListRows;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A user's favourites: the favourite posts, articles and resources of each kind listed from the server under the user's name. */
@RunWith(RobolectricTestRunner.class)
public class MyFavoriteActivityTest extends ServerTestBase {
    @Override
    protected String seed() {
        // In favorites, objectType 100 is a resource, whose base type is in subObjectType, and
        // objectType 2 is an article. User 7 has map 2001, skin 5001 and article 301, and user 8
        // has map 2002. In postStores, user 7 keeps post 401 and user 8 keeps post 402.
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"}],"
                + "\"resources\":[{\"id\":2001,\"baseTypeId\":1,\"typeId\":31,\"title\":\"Sky Island\",\"status\":1,\"coverImage\":\"/files/sky.png\"},"
                + "{\"id\":2002,\"baseTypeId\":1,\"typeId\":31,\"title\":\"Deep Cave\",\"status\":1,\"coverImage\":\"/files/cave.png\"},"
                + "{\"id\":5001,\"baseTypeId\":2,\"typeId\":21,\"title\":\"Knight\",\"status\":1,\"coverImage\":\"/files/knight.png\"}],"
                + "\"favorites\":[{\"id\":1,\"userId\":7,\"objectType\":100,\"objectId\":2001,\"subObjectType\":1},"
                + "{\"id\":2,\"userId\":7,\"objectType\":100,\"objectId\":5001,\"subObjectType\":2},"
                + "{\"id\":3,\"userId\":8,\"objectType\":100,\"objectId\":2002,\"subObjectType\":1},"
                + "{\"id\":4,\"userId\":7,\"objectType\":2,\"objectId\":301}],"
                + "\"articles\":[{\"id\":301,\"title\":\"Redstone Basics\",\"typeName\":\"Guide\",\"coverImage\":\"/files/red.png\",\"videoFlag\":0},{\"id\":302,\"typeId\":67,\"title\":\"Farming\"}],"
                + "\"posts\":[{\"id\":401,\"title\":\"My Castle\",\"content\":\"built\",\"userId\":8,\"createTime\":1000},"
                + "{\"id\":402,\"title\":\"Lost Dog\",\"content\":\"help\",\"userId\":8,\"createTime\":2000}],"
                + "\"postStores\":[{\"userId\":7,\"tieId\":401},{\"userId\":8,\"tieId\":402}]}";
    }

    /** The titles the pages of a kind list. */
    private static List<String> listed(MyFavoriteActivity screen, Class<?> page) {
        // Null adapter items are skipped, and so are rows without a title view; the fragment is
        // skipped while it has no view.
        List<String> titles = new ArrayList<String>();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (!page.isInstance(f) || f.getView() == null) continue;
            ListView list = (ListView) f.getView().findViewById(R.id.map_list);
            ListAdapter items = list.getAdapter();
            for (int i = 0; i < items.getCount(); i++) {
                if (items.getItem(i) == null) continue;
                TextView title = (TextView) items.getView(i, null, list).findViewById(R.id.title);
                if (title != null) titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void theUsersFavouriteMapIsListed() throws Exception {
        Intent intent = new Intent().putExtra("userId", 7L).putExtra("userName", "Steve");
        final MyFavoriteActivity screen = Robolectric.buildActivity(MyFavoriteActivity.class, intent).setup().get();
        // The title is built from the userName extra.
        assertEquals("Steve的收藏", ((TextView) screen.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(2);
        waitFor(() -> listed(screen, FavoriteResFragment.class).contains("Sky Island"));
        // Only Sky Island: Deep Cave is favourited by user 8, not user 7.
        assertEquals(1, listed(screen, FavoriteResFragment.class).size());
    }

    @Test
    public void theUsersFavouritePostAndArticleAreListed() throws Exception {
        Intent intent = new Intent().putExtra("userId", 7L).putExtra("userName", "Steve");
        final MyFavoriteActivity screen = Robolectric.buildActivity(MyFavoriteActivity.class, intent).setup().get();
        // the posts' page comes first, the articles' next to it
        waitFor(() -> !listed(screen, MyFavoritePostFragment.class).isEmpty());
        // Post 402 is kept by user 8, so user 7 sees only "My Castle".
        assertEquals(Collections.singletonList("My Castle"), listed(screen, MyFavoritePostFragment.class));
        waitFor(() -> !listed(screen, ArticalFavoriteFragment.class).isEmpty());
        assertEquals(Collections.singletonList("Redstone Basics"), listed(screen, ArticalFavoriteFragment.class));
    }

    /** A favourite post of no forum, tapped, opens its page. */
    @Test
    public void aFavouritePostOfNoForumOpensItsPage() throws Exception {
        Intent intent = new Intent().putExtra("userId", 7L).putExtra("userName", "Steve");
        final MyFavoriteActivity screen = Robolectric.buildActivity(MyFavoriteActivity.class, intent).setup().get();
        waitFor(() -> !listed(screen, MyFavoritePostFragment.class).isEmpty());
        // list comes from ResourceClassifyFragmentTest and returns the fragment's list view with
        // that id.
        shadowOf(list(screen, MyFavoritePostFragment.class, R.id.map_list)).performItemClick(0);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(TopicDetailActivity.class.getName(), open.getComponent().getClassName());
        // The post's id reaches TopicDetailActivity as the string "401".
        assertEquals("401", open.getStringExtra("postId"));
    }

    /** An article stored without a cover, video flag or type name, as the headlines keep it, shows its title in its row on screen. */
    @Test
    public void aFavouriteArticleStoredAsTheHeadlinesKeepItShowsItsTitleOnScreen() throws Exception {
        // Article 302 has a typeId but no cover, video flag or type name; user 8 has no other
        // article favourite.
        server.store.add("favorites", json("{\"userId\":8,\"objectType\":2,\"objectId\":302}"));
        shownOnPage(8L, 1, ArticalFavoriteFragment.class, "Farming");
    }

    /** A map stored without a cover, as seed-example keeps its resources, shows its title in its row on screen. */
    @Test
    public void aFavouriteMapStoredWithoutACoverShowsItsTitleOnScreen() throws Exception {
        // Resource 2003 has no typeId and no coverImage; user 9 favourites nothing else.
        server.store.add("resources", json("{\"id\":2003,\"baseTypeId\":1,\"title\":\"Parkour Tower\",\"status\":1}"));
        server.store.add("favorites", json("{\"userId\":9,\"objectType\":100,\"objectId\":2003,\"subObjectType\":1}"));
        shownOnPage(9L, 2, FavoriteResFragment.class, "Parkour Tower");
    }

    /** A video favourited from its page (as an article, ot 2) is listed among the articles with its title on screen. */
    @Test
    public void aFavouriteVideoIsListedAmongTheArticlesOnScreen() throws Exception {
        // The video sits in "videos" but is favourited with objectType 2, the article type, so it
        // must appear on the articles page.
        server.store.add("videos", json("{\"id\":601,\"typeId\":70,\"title\":\"Building a house\"}"));
        server.store.add("favorites", json("{\"userId\":9,\"objectType\":2,\"objectId\":601}"));
        shownOnPage(9L, 1, ArticalFavoriteFragment.class, "Building a house");
    }

    /** The user's favourites screen on this page: the row of this title laid out on screen. */
    private static void shownOnPage(long userId, int page, Class<? extends Fragment> fragment, String title) throws Exception {
        // No userName extra is given here, since only the rows are checked.
        ActivityController<MyFavoriteActivity> screen = Robolectric.buildActivity(MyFavoriteActivity.class, new Intent().putExtra("userId", userId)).setup();
        ((ViewPager) screen.get().findViewById(R.id.pager)).setCurrentItem(page);
        // Waits until ListRows.shown finds the row with this title in the fragment's list.
        waitFor(() -> ListRows.shown(list(screen.get(), fragment, R.id.map_list), title) != null);
        // Pauses, stops and destroys the screen, so its lifecycle ends when the check is done.
        screen.pause().stop().destroy();
    }
}
