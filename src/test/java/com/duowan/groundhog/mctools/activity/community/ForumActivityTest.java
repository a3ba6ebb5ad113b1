/*
 * Runs ForumActivity for forum 301 against the seeded server: both posts must be listed, the red
 * packet one with the [红包] prefix, and a tap must start TopicDetailActivity with the post id. A
 * second test sends a postType intent to a forum id the seed lacks and checks that the screen
 * stays open.
 */
package com.duowan.groundhog.mctools.activity.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A forum's page: its posts from the server, a red packet post labelled, a tap opens the post. */
@RunWith(RobolectricTestRunner.class)
public class ForumActivityTest extends SignedInScreenTest {

    @Test
    public void theForumsPostsAreListedAndATapOpensThePost() throws Exception {
        ForumActivity forum = open(ForumActivity.class, new Intent().putExtra("forumId", 301));
        TextView post = shown(forum, "Welcome post");
        // The red packet post's title is shown with its [红包] label in front.
        shown(forum, "[红包]Lucky coins");

        tap(post);
        Intent detail = opened(forum);
        assertEquals(TopicDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The post id travels as the string "1", while the forum id went in as an int.
        assertEquals("1", detail.getStringExtra("postId"));
    }

    @Test
    public void aPostTypeAskedForWhileTheForumIsNotLoadedLeavesThePageOpen() {
        // Forum 999 is not in the seed, so the intent below arrives while the page has no forum
        // data.
        ActivityController<ForumActivity> forum = Robolectric.buildActivity(ForumActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ForumActivity.class).putExtra("forumId", 999)).setup();

        forum.newIntent(new Intent().putExtra("postType", 1));

        assertFalse(forum.get().isFinishing());
    }
}
