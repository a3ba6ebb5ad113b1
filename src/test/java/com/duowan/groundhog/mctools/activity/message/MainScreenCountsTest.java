/*
 * Checks that the home screen marks its community tab when the signed-in user, Steve (user 7),
 * follows someone with a new post.
 */
package com.duowan.groundhog.mctools.activity.message;

import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.duowan.groundhog.mctools.activity.MainActivityTest;
import com.duowan.groundhog.mctools.activity.community.SignedInScreenTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen's counts: a followed user's new post marks the community tab. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenCountsTest extends SignedInScreenTest {

    @Test
    public void aFollowedUsersNewPostIsMarked() throws Exception {
        // User 7 follows user 8, and the row goes in before sign-in and start, so it is already
        // there when the screen first loads its counts.
        server.store.add("follows", json("{\"userId\":7,\"targetId\":8,\"type\":1}"));
        signInSteve();
        MainActivity home = MainActivityTest.start();
        View community = home.findViewById(R.id.community_tip);
        // The mark depends on counts fetched after start, so the check waits for the visibility
        // instead of reading it once.
        main.await(() -> community.getVisibility() == View.VISIBLE);
    }
}
