/*
 * Runs the comment screen of object 3001 (subject type 110) against a seeded server with users
 * Steve (7) and Alex (8) and one comment by Alex. Signed in as Steve, the list must show the
 * seeded comment. A send must then store a comment with Steve's userId and the same object and
 * type, after which its text appears in the list. A two-character text is refused with a toast and
 * nothing is stored.
 */
package com.duowan.groundhog.mctools.activity.comment;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.community.SignedInScreenTest;
import com.google.gson.JsonObject;
import com.selbezo.app.widget.ListRows;
import com.selbezo.model.entity.CommentResource;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The comment screen of an object: its comments from the server, and a new one sent through the network layer. */
@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest extends SignedInScreenTest {

    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"},{\"userId\":8,\"nickName\":\"Alex\"}],"
                + "\"comments\":[{\"id\":1,\"objectId\":\"3001\",\"commentSubjectType\":110,\"userId\":8,"
                + "\"content\":\"Works on my phone\"}]}";
    }

    private CommentActivity open() {
        // The extras pick the object and type that the list is loaded for and that a new comment
        // is posted against.
        return open(CommentActivity.class, new Intent().putExtra("resourceType", 110).putExtra("objectId", "3001").putExtra("focus", false));
    }

    private JsonObject sent() {
        // Steve's stored comment, or null; the seed has no comment by user 7, so any match came
        // from this screen.
        return server.store.first("comments", c -> c.get("userId").getAsLong() == 7);
    }

    /**
     * Scans the groups only, each cast to a CommentResource; child rows are not looked at.
     */
    private static boolean shows(ExpandableListAdapter comments, String text) {
        for (int i = 0; i < comments.getGroupCount(); i++) {
            if (text.equals(((CommentResource) comments.getGroup(i)).getContent())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theCommentsAreListedAndANewOneIsSent() throws Exception {
        signInSteve();
        CommentActivity activity = open();
        ExpandableListView list = (ExpandableListView) ((PullToRefreshExpandableListView) activity.findViewById(R.id.listview)).getRefreshableView();
        final ExpandableListAdapter comments = list.getExpandableListAdapter();
        // The adapter is filled after the server answers, so the check polls.
        waitFor(() -> shows(comments, "Works on my phone"));
        // its row laid out on the screen, which the emoticon panel and the rating bar (hidden) leave to the list
        waitFor(() -> ListRows.shown(list, "Works on my phone") != null);
        assertFalse(activity.findViewById(R.id.emoticon_pager).isShown());
        assertFalse(activity.findViewById(R.id.rate).isShown());

        ((EditText) activity.findViewById(R.id.comment_edittext)).setText("Nice add-on, thanks");
        activity.findViewById(R.id.msg_send).performClick();
        // The post goes through the network layer to the server, so the stored row appears later.
        waitFor(() -> sent() != null);
        JsonObject comment = sent();
        assertEquals("Nice add-on, thanks", comment.get("content").getAsString());
        assertEquals(110, comment.get("commentSubjectType").getAsInt());
        assertEquals("3001", comment.get("objectId").getAsString());
        // The new comment must also reach the on-screen list, which is polled again.
        waitFor(() -> shows(comments, "Nice add-on, thanks"));
    }

    @Test
    public void aShortCommentIsNotSent() throws Exception {
        signInSteve();
        CommentActivity activity = open();
        ((EditText) activity.findViewById(R.id.comment_edittext)).setText("ok");
        activity.findViewById(R.id.msg_send).performClick();
        // Two characters fall below the length the screen requires, so it answers with this toast
        // instead of posting.
        assertEquals(activity.getString(R.string.comment_char_not_six_toast), ShadowToast.getTextOfLatestToast());
        // Checked straight after the click: the refusal happens before any request, so nothing can
        // have been stored.
        assertNull(sent());
    }
}
