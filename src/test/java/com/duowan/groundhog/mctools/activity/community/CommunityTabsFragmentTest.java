package com.duowan.groundhog.mctools.activity.community;

import android.content.Intent;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The community tab of the main screen: its hot page lists the server's posts. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTabsFragmentTest extends SignedInScreenTest {

    @Test
    public void theTabOpenedFromTheMainScreenShowsThePosts() throws Exception {
        signInSteve();
        MainActivity home = open(MainActivity.class, new Intent());
        home.findViewById(R.id.community_layout).performClick();
        shown(home, "Welcome post");
    }
}
