/*
 * Drives the message centre through its rows. Each test signs Steve (user 7) in, opens the centre,
 * taps a row, and checks the class name and extras of the Intent it starts. The system, official
 * and reply tests then open that next screen with the captured Intent. The system and official
 * tests check what the screen shows and what it kept in the local message tables. The reply test
 * ends at the test server's comment store.
 */
package com.duowan.groundhog.mctools.activity.message;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.duowan.groundhog.mctools.R;

import com.duowan.groundhog.mctools.activity.community.SignedInScreenTest;
import com.selbezo.persistence.MessageOfficialListDao;
import com.selbezo.persistence.MessageSystemListDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The message centre: a row per kind with its latest message; a chat's row opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterActivityTest extends SignedInScreenTest {

    @Test
    public void theRowsShowTheLatestMessagesAndAChatRowOpensTheChat() throws Exception {
        signInSteve();
        MessageCenterActivity centre = open(MessageCenterActivity.class, new Intent());
        // Neither text is added in this test, so both come from the data the base fixture seeds.
        shown(centre, "Welcome all");
        // shown returns the view holding the text, so that view is what gets tapped.
        tap(shown(centre, "Hey Steve"));

        Intent chat = opened(centre);
        assertEquals(PrivateChatMainActivity.class.getName(), chat.getComponent().getClassName());
        // The chat gets the peer's id as a long extra, and the default of -1 makes a missing extra
        // fail the check.
        assertEquals(8, chat.getLongExtra("sendUserId", -1));
    }

    @Test
    public void theSystemRowOpensTheSystemMessagesWhichShowsAndKeepsThem() throws Exception {
        signInSteve();
        MessageCenterActivity centre = open(MessageCenterActivity.class, new Intent());
        tap(shown(centre, "Welcome all"));
        Intent next = opened(centre);
        assertEquals(SystemMessageActivity.class.getName(), next.getComponent().getClassName());

        SystemMessageActivity system = open(SystemMessageActivity.class, next);
        shown(system, "Welcome all");
        // Reading back through MessageSystemListDao shows the screen stored the message for user 7
        // as well as displaying it.
        assertEquals("Welcome all", new MessageSystemListDao(system).findByUserId(7).get(0).content);
    }

    @Test
    public void theOfficialRowOpensTheOfficialMessagesWhichShowsAndKeepsThem() throws Exception {
        // The official message has kind notify and comes from user 8; its title labels the
        // centre's row, and its content shows on the official screen.
        server.store.add("messages", json("{\"kind\":\"notify\",\"fromUserId\":8,\"toUserId\":7,\"title\":\"News\",\"content\":\"A new map\"}"));
        signInSteve();
        MessageCenterActivity centre = open(MessageCenterActivity.class, new Intent());
        tap(shown(centre, "News"));
        Intent next = opened(centre);
        assertEquals(SystemOfficialActivity.class.getName(), next.getComponent().getClassName());

        SystemOfficialActivity official = open(SystemOfficialActivity.class, next);
        shown(official, "A new map");
        assertEquals("A new map", new MessageOfficialListDao(official).findByUserId(7).get(0).content);
    }

    @Test
    public void theReplyRowOpensTheRepliesWhereRepliesAreListedAndAnsweringACommentIsStored() throws Exception {
        // Comment 501 is Steve's own comment on object 77, subject type 1; the second reply below
        // refers back to it through contextObjectId 501.
        server.store.add("comments", json("{\"id\":501,\"objectId\":\"77\",\"commentSubjectType\":1,\"userId\":7,\"content\":\"Nice map\"}"));
        // Two replies from user 8: this one, subType 71 on object 1, is listed on the replies
        // screen's first page; the next, subType 1, is on its second page.
        server.store.add("messages", json("{\"kind\":\"reply\",\"fromUserId\":8,\"toUserId\":7,\"content\":\"Hello back\",\"type\":1,\"subType\":71,"
                + "\"objectId\":1,\"context\":\"Welcome post\",\"floorCount\":2}"));
        server.store.add("messages", json("{\"kind\":\"reply\",\"fromUserId\":8,\"toUserId\":7,\"content\":\"Thanks Steve\",\"type\":1,\"subType\":1,"
                + "\"objectId\":77,\"commentSubjectType\":1,\"contextObjectId\":501,\"context\":\"Nice map\",\"floorCount\":1}"));
        signInSteve();
        MessageCenterActivity centre = open(MessageCenterActivity.class, new Intent());
        // The row's text joins the sender's nickname and the latest reply's content with a colon.
        tap(shown(centre, "Alex:Thanks Steve"));
        Intent next = opened(centre);
        assertEquals(MessageCommentAllReplyActivity.class.getName(), next.getComponent().getClassName());

        MessageCommentAllReplyActivity replies = open(MessageCommentAllReplyActivity.class, next);
        shown(replies, "Hello back");
        ((ViewPager) replies.findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 of the pager holds the comment replies, and the view found here is the text view,
        // not the whole list item.
        View row = shown(replies, "Thanks Steve");
        while (row.findViewById(R.id.reply_bt) == null) row = (View) row.getParent();
        // The reply button is not inside the text view, so the row's parents are climbed until one
        // contains it.
        tap(row.findViewById(R.id.reply_bt));
        View tab = null;
        // The input box lives in the CommentReplyFragment's view; if several fragments matched,
        // the last one in the list would be used.
        for (Fragment f : replies.getSupportFragmentManager().getFragments()) {
            if (f instanceof CommentReplyFragment) tab = f.getView();
        }
        EditText input = tab.findViewById(R.id.comment_edittext);
        // The input shows only after the reply button is tapped, so the test waits before typing.
        main.await(() -> input.isShown());
        input.setText("You are welcome");
        tap(tab.findViewById(R.id.msg_send));
        // A second comment in the store is the answer reaching the server.
        main.await(() -> server.store.list("comments").size() == 2);
        // beCmtId 501 links the answer to Steve's comment that the reply was about.
        assertEquals(501, server.store.list("comments").get(1).get("beCmtId").getAsLong());
        assertEquals("You are welcome", server.store.list("comments").get(1).get("content").getAsString());
    }
}
