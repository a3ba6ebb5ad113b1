package com.duowan.groundhog.mctools.activity.community;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A forum's page: its posts from the server, a red packet post labelled, a tap opens the post. */
@RunWith(RobolectricTestRunner.class)
public class ForumActivityTest extends SignedInScreenTest {

    @Test
    public void theForumsPostsAreListedAndATapOpensThePost() throws Exception {
        ForumActivity forum = open(ForumActivity.class, new Intent().putExtra("forumId", 301));
        TextView post = shown(forum, "Welcome post");
        shown(forum, "[红包]Lucky coins");

        tap(post);
        Intent detail = opened(forum);
        assertEquals(TopicDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1", detail.getStringExtra("postId"));
    }
}
