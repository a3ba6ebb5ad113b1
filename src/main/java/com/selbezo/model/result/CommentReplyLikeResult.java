/*
 * Wraps a ReplyLight that names a comment and, when replyId is present, a reply.
 */
package com.selbezo.model.result;

import java.io.Serializable;

public class CommentReplyLikeResult implements Serializable {
    private ReplyLight replyLight;

    public ReplyLight getReplyLight() {
        return replyLight;
    }

    public static class ReplyLight implements Serializable {
        private long commentId;
        /**
         * An Integer, so it may be null, unlike commentId, which defaults to 0.
         */
        private Integer replyId;

        public long getCommentId() {
            return commentId;
        }

        public Integer getReplyId() {
            return replyId;
        }
    }
}
