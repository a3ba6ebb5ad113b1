package com.duowan.groundhog.mctools.activity.community;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My topics and posts: the posts a user wrote and, on the second tab, the replies. */
@RunWith(RobolectricTestRunner.class)
public class MyTopicsPostActivityTest extends SignedInScreenTest {

    @Test
    public void aUsersPostsAndRepliesAreListed() throws Exception {
        signInSteve();
        MyTopicsPostActivity page = open(MyTopicsPostActivity.class, new Intent().putExtra("userId", 8L));
        shown(page, "[红包]Lucky coins");
        shown(page, "Group post");
        shown(page, "Hello back");
    }
}
