/*
 * Stores one work by user 8 and one by user 9, records a follow from user 7 to user 8, signs in
 * and opens the group page, expecting the followed user's work and name to show and the other work
 * to be absent.
 */
package com.duowan.groundhog.mctools.activity.user;

import android.content.Intent;

import com.duowan.groundhog.mctools.activity.community.SignedInScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The resource group: the published works of the users one follows, and only theirs. */
@RunWith(RobolectricTestRunner.class)
public class ResourceGroupActivityTest extends SignedInScreenTest {

    @Test
    public void theFollowedUsersWorksAreListed() throws Exception {
        server.store.add("resources", json("{\"id\":2001,\"baseTypeId\":1,\"title\":\"Sky Island\",\"userId\":8,\"perw\":1}"));
        server.store.add("resources", json("{\"id\":2002,\"baseTypeId\":1,\"title\":\"Not followed\",\"userId\":9,\"perw\":1}"));
        server.store.add("follows", json("{\"userId\":7,\"targetId\":8}"));
        signInSteve();
        ResourceGroupActivity page = open(ResourceGroupActivity.class, new Intent());
        shown(page, "Sky Island");
        shown(page, "Alex");
        // This is checked after Sky Island was shown, so the list has loaded; a null from find
        // means no view carries the unfollowed user's title.
        org.junit.Assert.assertNull(find(page.getWindow().getDecorView(), "Not followed"));
    }
}
