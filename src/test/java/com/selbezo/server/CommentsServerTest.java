/*
 * Drives ApiClient's comment, rating, reply and like calls against the local server seeded with
 * users 7 and 8 and resource 2001, switching users with signIn and passing cookies() with each
 * call. Each call gets an Answer: get() gives the result, and code is null after success or holds
 * the error code. The comment list and the resource detail are read at the end to check the counts
 * and scores built up by the earlier calls.
 */
package com.selbezo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selbezo.app.api.ApiClient;
import com.selbezo.core.callback.ApiCallback3;
import com.selbezo.model.entity.ResourceDetailRespone;
import com.selbezo.model.result.CommentListResult;
import com.selbezo.model.result.CommentRateSubmitResult;
import com.selbezo.model.result.CommentReplyResult;
import com.selbezo.model.result.CommentSubmitResult;
import com.selbezo.netapi.response.ApiResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Comments, ratings, replies and likes of a resource, as its comment screen sends and shows them. */
@RunWith(RobolectricTestRunner.class)
public class CommentsServerTest extends ServerTestBase {
    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"},{\"userId\":8,\"nickName\":\"Alex\"}],"
                + "\"resources\":[{\"id\":2001,\"baseTypeId\":1,\"title\":\"Sky Island\"}]}";
    }

    /**
     * Loads the comments of resource 2001, keeps the first result and waits until it is there.
     */
    private CommentListResult comments() throws InterruptedException {
        final List<CommentListResult> got = new ArrayList<CommentListResult>();
        ApiClient.getInstance().loadComments(2001, 1, 1, new ApiCallback3<CommentListResult>() {
            @Override
            public void onSuccess(ApiResponse<CommentListResult> response) { got.add(response.getResult()); }
        });
        new Answer<Object>().await(() -> !got.isEmpty());
        return got.get(0);
    }

    @Test
    public void aCommentARatingAReplyAndALikeAreShownAndCounted() throws Exception {
        signIn(7);
        Answer<CommentRateSubmitResult> rated = new Answer<CommentRateSubmitResult>();
        // User 7 rates resource 2001 with score 8 and the text "Great map". The rating carries a
        // comment, and its id is used below for the reply and the like.
        ApiClient.getInstance().submitRating(cookies(), "token-7", 7, "2001", 1, "Great map", 8, rated);
        long commentId = rated.get().getComment().getCommentId();
        // This is the first rating, so the count is 1.
        assertEquals(1, rated.get().getRate().getRatingCount());

        signIn(8);
        Answer<CommentSubmitResult> comment = new Answer<CommentSubmitResult>();
        // User 8 adds a plain comment with no rating.
        ApiClient.getInstance().submitComment(cookies(), "token-8", 8, 0, "2001", 1, "Too hard", comment);
        comment.get();
        Answer<CommentReplyResult> reply = new Answer<CommentReplyResult>();
        // The reply is attached to user 7's rated comment by its id.
        ApiClient.getInstance().replyComment(cookies(), "token-8", 8, "2001", String.valueOf(commentId), "0", "Agreed", reply);
        assertEquals("Agreed", reply.get().getReply().getReplyContent());
        Answer<JSONObject> like = new Answer<JSONObject>();
        ApiClient.getInstance().likeComment(cookies(), "token-8", 8, "2001", String.valueOf(commentId), like);
        like.get();
        // A null code means the like produced no error.
        assertNull(like.code);

        CommentListResult list = comments();
        // Both comments are in the common list with the newer one first, and the rated comment
        // also heads the top list with its one like.
        assertEquals(2, list.getCommonCommentList().size());
        assertEquals("Too hard", list.getCommonCommentList().get(0).getContent());
        assertEquals("Great map", list.getTopCommentList().get(0).getContent());
        assertEquals(1, list.getTopCommentList().get(0).getLightCounts());
        // There is one rating and its score is 8, so the share for 8 is 100 and the resource's
        // average score is 8.
        assertEquals(100, list.getRate().getPercent8());

        Answer<ResourceDetailRespone> detail = new Answer<ResourceDetailRespone>();
        ApiClient.getResourceApi().getResourceDetail("2001", detail);
        assertEquals(8f, detail.get().getResources().getRatingScore(), 0.01f);
    }

    @Test
    public void aUserRatesOnceAndAnEmptyCommentIsRefused() throws Exception {
        signIn(7);
        Answer<CommentRateSubmitResult> first = new Answer<CommentRateSubmitResult>();
        ApiClient.getInstance().submitRating(cookies(), "token-7", 7, "2001", 1, "Nice", 6, first);
        first.get();
        Answer<CommentRateSubmitResult> second = new Answer<CommentRateSubmitResult>();
        // A second rating by the same user is refused with 409, even with a different score.
        ApiClient.getInstance().submitRating(cookies(), "token-7", 7, "2001", 1, "Nice again", 10, second);
        second.get();
        assertEquals(Integer.valueOf(409), second.code);

        Answer<CommentSubmitResult> empty = new Answer<CommentSubmitResult>();
        // Content made only of spaces counts as empty and is refused with 400.
        ApiClient.getInstance().submitComment(cookies(), "token-7", 7, 0, "2001", 1, "  ", empty);
        empty.get();
        assertEquals(Integer.valueOf(400), empty.code);
    }
}
