/*
 * Opens Steve's chat with user 8, checks that the peer's message is listed, then types and sends a
 * reply and checks it at the test server and on screen.
 */
package com.duowan.groundhog.mctools.activity.message;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.community.SignedInScreenTest;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A conversation: the peer's messages shown, a typed message sent to the peer. */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatMainActivityTest extends SignedInScreenTest {

    @Test
    public void theReceivedMessageShowsAndASentOneReachesThePeer() throws Exception {
        signInSteve();
        // The peer's id is passed as a long, the same way the message centre's chat row passes it.
        PrivateChatMainActivity chat = open(PrivateChatMainActivity.class,
                new Intent().putExtra("sendUserId", 8L).putExtra("nickName", "Alex"));
        shown(chat, "Hey Steve");

        ((EditText) chat.findViewById(R.id.chat_edittext)).setText("Hi Alex, build together?");
        tap(chat.findViewById(R.id.msg_send));
        // The store already holds two messages, so a third one, at index 2, is the one just sent.
        main.await(() -> server.store.list("messages").size() == 3);
        JsonObject sent = server.store.list("messages").get(2);
        assertEquals(8, sent.get("toUserId").getAsLong());
        assertEquals("Hi Alex, build together?", sent.get("content").getAsString());
        // The sent text also appears in the conversation.
        shown(chat, "Hi Alex, build together?");
    }
}
