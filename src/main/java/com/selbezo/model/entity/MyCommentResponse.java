/*
 * Wraps a page of MyComment items together with an int code and a msg. The items are reached as
 * getResult().getComments() and the paging as getResult().getPage(). The result may be null.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class MyCommentResponse implements Serializable {
    private int code;
    private String msg;
    private CommentResult result;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public CommentResult getResult() {
        return result;
    }

    public static class CommentResult implements Serializable {
        private List<MyComment> comments;
        private Page page;

        public List<MyComment> getComments() {
            return comments;
        }

        public Page getPage() {
            return page;
        }
    }
}
