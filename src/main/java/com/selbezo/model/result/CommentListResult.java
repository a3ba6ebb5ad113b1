/*
 * Holds a comment listing split into top and common CommentResource lists, plus a CommentRateItem,
 * each read through a getter.
 */
package com.selbezo.model.result;

import com.selbezo.model.entity.CommentRateItem;
import com.selbezo.model.entity.CommentResource;
import java.io.Serializable;
import java.util.List;

public class CommentListResult implements Serializable {
    /**
     * Either list is null unless filled, since no empty default is set.
     */
    private List<CommentResource> commonCommentList;
    private CommentRateItem rate;
    private List<CommentResource> topCommentList;

    public List<CommentResource> getCommonCommentList() {
        return commonCommentList;
    }

    public CommentRateItem getRate() {
        return rate;
    }

    public List<CommentResource> getTopCommentList() {
        return topCommentList;
    }
}
