/*
 * Seeds two medals, gives medal 1 to the second stored user, signs in and opens the medal page for
 * user 8, then checks that both medal names are shown.
 */
package com.duowan.groundhog.mctools.activity.user;

import android.content.Intent;

import com.duowan.groundhog.mctools.activity.community.SignedInScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Medals: the user's medals from the server, the count of those reached in the tip. */
@RunWith(RobolectricTestRunner.class)
public class MedalActivityTest extends SignedInScreenTest {

    @Test
    public void theReachedAndUnreachedMedalsAreShown() throws Exception {
        server.store.add("medals", json("{\"id\":1,\"name\":\"Builder\"}"));
        server.store.add("medals", json("{\"id\":2,\"name\":\"Explorer\"}"));
        // Parsing an object and taking its field is only a way to get the JSON array [1], which is
        // stored as that user's medalIds.
        server.store.list("users").get(1).add("medalIds", json("{\"a\":[1]}").get("a"));
        signInSteve();
        MedalActivity page = open(MedalActivity.class, new Intent().putExtra("userId", 8L).putExtra("userName", "Alex"));
        shown(page, "Builder");
        shown(page, "Explorer");
    }
}
