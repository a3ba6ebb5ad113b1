package com.duowan.groundhog.mctools.activity.community;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A fan group's post, opened as the group's post list opens it: the post and its replies. */
@RunWith(RobolectricTestRunner.class)
public class VFansTopicDetailActivityTest extends SignedInScreenTest {

    @Test
    public void theGroupPostShowsWithItsReply() throws Exception {
        server.store.add("postReplies", json("{\"tieId\":3,\"userId\":7,\"content\":\"Welcome fans\",\"floorCount\":2}"));
        signInSteve();
        VFansTopicDetailActivity post = open(VFansTopicDetailActivity.class,
                new Intent().putExtra("postId", "3").putExtra("forumId", 302L));
        shown(post, "Group post");
        shown(post, "Welcome fans");
    }
}
