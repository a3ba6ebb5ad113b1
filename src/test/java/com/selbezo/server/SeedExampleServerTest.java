/*
 * Loads the example seed file kept beside the server and checks that it gives content to every
 * list the app's main tabs ask for. Headline tabs come from the app's bundled headlines_bar.txt
 * asset, and each tab's type decides which call fetches it. Community posts and forums follow,
 * then one newest-resources query per resource kind.
 */
package com.selbezo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;
import com.selbezo.app.api.ApiClient;
import com.selbezo.model.entity.HeadLineNewsTabs;
import com.selbezo.model.entity.HeadLineNewsTabsRespone;
import com.selbezo.model.entity.HeadlineItemsListEntity;
import com.selbezo.model.entity.HeadlineProjectResult;
import com.selbezo.model.entity.MapReflashResourceRespones;
import com.selbezo.model.entity.community.ForumList;
import com.selbezo.model.entity.community.PostList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** README's seed (seed-example.json) answers each list of the main tabs, and each kind of resource, as the app asks. */
@RunWith(RobolectricTestRunner.class)
public class SeedExampleServerTest extends ServerTestBase {
    @Override
    protected String seed() {
        try {
            // The path is relative to the working directory the tests run in. A read failure
            // becomes an AssertionError, so the test fails instead of running with no seed.
            return new String(Files.readAllBytes(Paths.get("stubs/src/main/java/com/selbezo/server/seed-example.json")), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void eachHeadlineTabTheCommunityListsAndEachKindOfResourceHaveItems() throws Exception {
        ApiClient api = ApiClient.getInstance();
        // the headline tabs as the app has them bundled
        HeadLineNewsTabsRespone bar = new Gson().fromJson(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open("headlines_bar.txt"), StandardCharsets.UTF_8), HeadLineNewsTabsRespone.class);
        // Four tabs are expected, so any change to the bundled asset shows up here first.
        assertEquals(4, bar.getNewsTabs().getItem().size());
        for (HeadLineNewsTabs tab : bar.getNewsTabs().getItem()) {
            // Type 4 tabs load a project list and every other type an item list, each with the
            // tab's own URL. The tab title is the failure message, so a failing tab is named.
            if (tab.getType() == 4) {
                Answer<HeadlineProjectResult> groups = new Answer<HeadlineProjectResult>();
                api.getHeadlineProjectList(1, tab.getUrl(), groups);
                assertFalse(tab.getTitle(), groups.get().getItems().isEmpty());
            } else {
                Answer<HeadlineItemsListEntity> items = new Answer<HeadlineItemsListEntity>();
                api.loadHeadlineItems(1, tab.getUrl(), 20, items);
                assertFalse(tab.getTitle(), items.get().getItems().isEmpty());
            }
        }

        Answer<PostList> hot = new Answer<PostList>();
        api.getHotPosts(1, 20, -1L, -1, hot);
        // The seed's first hot post is expected to be titled Welcome.
        assertEquals("Welcome", hot.get().items.get(0).title);
        Answer<ForumList> forums = new Answer<ForumList>();
        api.getForumList(1, 50, forums);
        assertFalse(forums.get().items.isEmpty());
        Answer<ForumList> fanGroups = new Answer<ForumList>();
        // The extra argument asks for a second forum list, which must also be non-empty.
        api.getForumList(1, 50, 2, fanGroups);
        assertFalse(fanGroups.get().items.isEmpty());

        // maps, skins, textures, plug-ins, add-ons, seeds
        for (int kind : new int[]{1, 2, 4, 6, 77, 8}) {
            Answer<MapReflashResourceRespones> newest = new Answer<MapReflashResourceRespones>();
            api.loadResources(1, kind, "", "", newest);
            // The kind number is put in the message, so a kind with no resources is named on
            // failure.
            assertFalse("kind " + kind, newest.get().getAllData().isEmpty());
        }
    }
}
