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

/** My topics and posts: the posts a user wrote and, on the second tab, the replies; a tapped reply opens its post. */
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
        // a tap on the reply opens its post at its floor
        tap(shown(page, "Hello back"));
        Intent post = opened(page);
        assertEquals(TopicDetailActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("1", post.getStringExtra("postId"));
        assertEquals("11", post.getStringExtra("commentId"));
    }
}
