/*
 * Holds a comment, one reply and a reply list, each exposed only through a getter.
 */
package com.selbezo.model.result;

import com.selbezo.model.entity.CommentReplyItem;
import com.selbezo.model.entity.CommentResource;
import java.io.Serializable;
import java.util.List;

public class CommentReplyResult implements Serializable {
    private CommentResource comment;
    private CommentReplyItem reply;
    /**
     * Null unless filled, since no empty list is created here.
     */
    private List<CommentReplyItem> replyList;

    public CommentResource getComment() {
        return comment;
    }

    public CommentReplyItem getReply() {
        return reply;
    }

    public List<CommentReplyItem> getReplyList() {
        return replyList;
    }
}
