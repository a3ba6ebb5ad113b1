/*
 * Drives ApiClient's community calls against the local server seeded with users 7 and 8 and forum
 * 301. One user posts, the other replies, likes or collects, and the post list and post detail are
 * read back to check authors, counts and flags. A final test makes a call with nobody signed in
 * and expects the refusal code.
 */
package com.selbezo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selbezo.app.api.ApiClient;
import com.selbezo.model.entity.community.CommentId;
import com.selbezo.model.entity.community.PostDetail;
import com.selbezo.model.entity.community.PostList;
import com.selbezo.netapi.response.ApiResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Posts and replies, likes and collected posts of the community, as the forum and post screens send and show them. */
@RunWith(RobolectricTestRunner.class)
public class CommunityServerTest extends ServerTestBase {
    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"},{\"userId\":8,\"nickName\":\"Alex\"}],"
                + "\"forums\":[{\"id\":301,\"name\":\"General\"}]}";
    }

    /**
     * Adds a post to forum 301 and reads its id from the "tieId" entry. The value is cast through
     * Number, so any numeric type the result map holds converts to a long.
     */
    private long post(String title, String content) throws InterruptedException {
        Answer<ApiResponse<Map<String, Long>>> added = new Answer<ApiResponse<Map<String, Long>>>();
        ApiClient.getInstance().addPost("token", false, 301, 0, title, content, null, null, added);
        return ((Number) added.get().getResult().get("tieId")).longValue();
    }

    @Test
    public void aPostAndItsReplyAreListedAndShownWithTheirAuthors() throws Exception {
        signIn(7);
        // User 7 writes the post and user 8 replies, so two different authors must appear in the
        // detail.
        long id = post("Hello", "First post");
        signIn(8);
        Answer<ApiResponse<CommentId>> reply = new Answer<ApiResponse<CommentId>>();
        ApiClient.getInstance().addComment(1, id, "Welcome!", "token", null, reply);
        assertTrue(reply.get().isSuccess());

        Answer<PostList> list = new Answer<PostList>();
        // Lists forum 301; the new post comes first with user 7 as author and one reply.
        ApiClient.getInstance().getPostList(1, 1, 20, 301, -1, list);
        assertEquals("Hello", list.get().items.get(0).title);
        assertEquals("Steve", list.get().items.get(0).user.getNickName());
        assertEquals(Integer.valueOf(1), list.get().items.get(0).replyCounts);

        Answer<ApiResponse<PostDetail>> detail = new Answer<ApiResponse<PostDetail>>();
        ApiClient.getInstance().getPostDetail(id, 1, true, detail);
        // The detail gives the post's content and its replies, each with the reply's author.
        PostDetail shown = detail.get().getResult();
        assertEquals("First post", shown.tie.content);
        assertEquals("Welcome!", shown.tieComments.get(0).content);
        assertEquals("Alex", shown.tieComments.get(0).user.getNickName());
    }

    @Test
    public void aPostIsLikedOnceAndCollectedByTheSignedInUser() throws Exception {
        signIn(7);
        long id = post("Castle", "Look at my castle");
        signIn(8);
        Answer<ApiResponse> like = new Answer<ApiResponse>();
        ApiClient.getInstance().likePost(id, like);
        assertTrue(like.get().isSuccess());
        Answer<ApiResponse> again = new Answer<ApiResponse>();
        // The second like from the same user is refused with 409, so the like count below stays at
        // 1.
        ApiClient.getInstance().likePost(id, again);
        again.get();
        assertEquals(Integer.valueOf(409), again.code);
        Answer<ApiResponse> collect = new Answer<ApiResponse>();
        ApiClient.getInstance().collectPost(id, collect);
        assertTrue(collect.get().isSuccess());

        Answer<ApiResponse<PostDetail>> detail = new Answer<ApiResponse<PostDetail>>();
        ApiClient.getInstance().getPostDetail(id, 1, true, detail);
        assertEquals(1, detail.get().getResult().tie.lightCounts);
        // isStore is 1 because user 8, who collected the post, is the one signed in when the
        // detail is read.
        assertEquals(1, detail.get().getResult().isStore);
    }

    @Test
    public void nobodySignedInCannotPost() throws Exception {
        // No signIn is called in this test, so the post is refused with 401.
        Answer<ApiResponse<Map<String, Long>>> added = new Answer<ApiResponse<Map<String, Long>>>();
        ApiClient.getInstance().addPost("token", false, 301, 0, "Spam", "spam", null, null, added);
        added.get();
        assertEquals(Integer.valueOf(401), added.code);
    }
}
