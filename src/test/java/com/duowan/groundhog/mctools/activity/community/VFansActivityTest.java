package com.duowan.groundhog.mctools.activity.community;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A fan group: its posts and members; joining it makes the user a member at the server. */
@RunWith(RobolectricTestRunner.class)
public class VFansActivityTest extends SignedInScreenTest {

    @Test
    public void theGroupShowsItsPostsAndAJoinIsStored() throws Exception {
        server.store.add("users", json("{\"userId\":9,\"nickName\":\"Zoe\"}"));
        signInAs(9, "Zoe");

        VFansActivity group = open(VFansActivity.class, new Intent().putExtra("groupId", 302L));
        shown(group, "Group post");
        shown(group, "成员 2");

        tap(shown(group, "加入该圈"));
        main.await(() -> server.store.list("forumMembers").size() == 4);
        assertEquals(9, server.store.list("forumMembers").get(3).get("userId").getAsLong());
        shown(group, "已加入");
    }
}
