/*
 * Seeds the server store shared through SignedInScreenTest with a resource and comments on it,
 * signs in with signInSteve and opens the my-comments screen. The tests check that only the
 * signed-in user's comment (userId 7) is listed, that tapping a comment reveals its replies, and
 * that asking for more after a failed first load leaves the screen open.
 */
package com.duowan.groundhog.mctools.activity.mycomment;

import android.content.Intent;
import android.view.View;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.community.SignedInScreenTest;
import com.selbezo.netapi.http.HttpEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My comments: the signed-in user's comments with the resource each is on. */
@RunWith(RobolectricTestRunner.class)
public class MyCommentActivityTest extends SignedInScreenTest {

    @Test
    public void myCommentsAreListedWithTheirResource() throws Exception {
        server.store.add("resources", json("{\"id\":2001,\"baseTypeId\":1,\"title\":\"Sky Island\"}"));
        server.store.add("comments", json("{\"userId\":7,\"objectId\":2001,\"commentSubjectType\":1,\"content\":\"Great map\"}"));
        // A second user's comment on the same resource must stay off the list.
        server.store.add("comments", json("{\"userId\":8,\"objectId\":2001,\"commentSubjectType\":1,\"content\":\"Not mine\"}"));
        signInSteve();
        MyCommentActivity page = open(MyCommentActivity.class, new Intent());
        shown(page, "Great map");
        org.junit.Assert.assertNull(find(page.getWindow().getDecorView(), "Not mine"));
    }

    @Test
    public void aCommentsRepliesShowUnderItWhenTapped() throws Exception {
        server.store.add("resources", json("{\"id\":2001,\"baseTypeId\":1,\"title\":\"Sky Island\"}"));
        // The store's generated id for the comment links the reply to it through commentId.
        long id = server.store.add("comments", json("{\"userId\":7,\"objectId\":2001,\"commentSubjectType\":2,\"content\":\"Great map\"}")).get("id").getAsLong();
        server.store.add("commentReplies", json("{\"commentId\":" + id + ",\"userId\":8,\"replyContent\":\"Thanks Steve\",\"floorCount\":1}"));
        signInSteve();
        MyCommentActivity page = open(MyCommentActivity.class, new Intent());
        tap(shown(page, "Great map"));
        shown(page, "Thanks Steve");
    }

    @Test
    public void scrollingForMoreAfterAFailedFirstLoadKeepsTheScreen() throws Exception {
        signInSteve();
        // the server can't be reached, so the first load fails
        HttpEngine.serverHost = "http://127.0.0.1:1";
        MyCommentActivity page = open(MyCommentActivity.class, new Intent());
        main.await(() -> page.findViewById(R.id.no_comment).getVisibility() == View.VISIBLE);
        // The empty-comment view showing marks the failed first load; onLoadMore is then called
        // directly instead of scrolling.
        page.onLoadMore();
        org.junit.Assert.assertFalse(page.isFinishing());
    }
}
