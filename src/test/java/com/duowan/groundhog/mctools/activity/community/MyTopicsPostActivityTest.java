package com.duowan.groundhog.mctools.activity.community;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.util.DateUtil;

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
        // a reply's row shows the day it was written
        View row = shown(page, "Hello back");
        while (row.findViewById(R.id.time) == null) row = (View) row.getParent();
        long written = server.store.byId("postReplies", 11).get("createTime").getAsLong();
        assertEquals(DateUtil.formatFriendlyTime(written), ((TextView) row.findViewById(R.id.time)).getText().toString());
    }
}
