/*
 * Checks that messages between seeded users reach the message center rows as the receiving user
 * sees them. Each signIn rewrites the cookies the app sends, so every call acts as whoever signed
 * in last. Calls that create data are awaited with get() before the next user signs in, so the
 * later reads find that data. privateIndex wraps the one call that the first test makes twice.
 */
package com.selbezo.server;

import static org.junit.Assert.assertEquals;

import com.selbezo.app.api.ApiClient;
import com.selbezo.model.entity.MessageCenterNotifyResult;
import com.selbezo.model.entity.MessageCenterPrivateResult;
import com.selbezo.model.entity.MessageCenterSystemReplyResult;
import com.selbezo.model.entity.MessageListPrivateResult;
import com.selbezo.model.entity.MessagePrivateSendResponeEntity;
import com.selbezo.model.entity.community.CommentId;
import com.selbezo.netapi.response.ApiResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Private messages, replies, follows and system messages reaching the message center. */
@RunWith(RobolectricTestRunner.class)
public class MessagesServerTest extends ServerTestBase {
    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"},{\"userId\":8,\"nickName\":\"Alex\"}],"
                + "\"forums\":[{\"id\":301,\"name\":\"General\"}]}";
    }

    /**
     * Fetches the private-message index for whoever is signed in, passing 0 and the current time,
     * and blocks until the callback answers.
     */
    private MessageCenterPrivateResult privateIndex() throws InterruptedException {
        Answer<MessageCenterPrivateResult> index = new Answer<MessageCenterPrivateResult>();
        ApiClient.getMessageApi().fetchPrivateIndex(0, System.currentTimeMillis(), index);
        return index.get();
    }

    @Test
    public void aPrivateMessageIsCountedUnreadUntilTheConversationIsShown() throws Exception {
        signIn(7);
        Answer<MessagePrivateSendResponeEntity> sent = new Answer<MessagePrivateSendResponeEntity>();
        // Sent as user 7 to user 8, with the cookies stored by signIn and the token that signIn
        // gave user 7.
        ApiClient.getMessageApi().sendPrivateMessage(cookies(), "token-7", 7, "Want to build together?", 8, sent);
        sent.get();

        signIn(8);
        MessageCenterPrivateResult index = privateIndex();
        // As user 8, the single conversation row counts one unread message from Steve. After the
        // conversation is fetched, the same row is expected to count zero, so fetching it marks it
        // read.
        assertEquals(1, index.index.get(0).counts);
        assertEquals("Steve", index.index.get(0).latestMessage.sendUser.nickName);

        Answer<MessageListPrivateResult> talk = new Answer<MessageListPrivateResult>();
        ApiClient.getMessageApi().fetchPrivateMessages(7, talk);
        assertEquals("Want to build together?", talk.get().items.get(0).message.content);
        assertEquals(0, privateIndex().index.get(0).counts);
    }

    @Test
    public void aReplyAFollowAndASystemMessageReachTheUsersRows() throws Exception {
        // Stored straight into the server's messages table and addressed to user 0 rather than to
        // a seeded user, yet user 7 is expected to see it in the system row.
        server.store.add("messages", json("{\"kind\":\"system\",\"toUserId\":0,\"title\":\"Hi\",\"content\":\"Welcome all\"}"));
        signIn(7);
        Answer<ApiResponse<Map<String, Long>>> post = new Answer<ApiResponse<Map<String, Long>>>();
        ApiClient.getInstance().addPost("token", false, 301, 0, "Hello", "First post", null, null, post);
        // Reading the value through Number keeps it usable whatever numeric class the parser
        // produced.
        long id = ((Number) post.get().getResult().get("tieId")).longValue();
        signIn(8);
        Answer<ApiResponse<CommentId>> reply = new Answer<ApiResponse<CommentId>>();
        // User 8 replies to user 7's post and then follows user 7. Both calls are awaited, so the
        // rows exist before user 7 signs back in.
        ApiClient.getInstance().addComment(1, id, "Nice one", "token", null, reply);
        reply.get();
        Answer<ApiResponse> follow = new Answer<ApiResponse>();
        ApiClient.getUserApi().follow(1, 7, follow);
        follow.get();

        signIn(7);
        // One timestamp serves the three index calls below. With 3 the answer is expected to hold
        // Alex's reply, with 2 the stored system message, and the notify index counts the follow
        // from Alex.
        long now = System.currentTimeMillis();
        Answer<MessageCenterSystemReplyResult> replies = new Answer<MessageCenterSystemReplyResult>();
        ApiClient.getMessageApi().fetchSystemReply(0, now, 3, replies);
        assertEquals(1, replies.get().index.counts);
        assertEquals("Nice one", replies.get().index.latestMessage.message.content);
        Answer<MessageCenterSystemReplyResult> system = new Answer<MessageCenterSystemReplyResult>();
        ApiClient.getMessageApi().fetchSystemReply(0, now, 2, system);
        assertEquals("Welcome all", system.get().index.latestMessage.message.content);
        Answer<MessageCenterNotifyResult> notify = new Answer<MessageCenterNotifyResult>();
        ApiClient.getMessageApi().fetchNotifyIndex(0, now, notify);
        assertEquals(1, notify.get().index.counts);
        assertEquals("Alex", notify.get().index.latestMessage.sendUser.nickName);
    }
}
