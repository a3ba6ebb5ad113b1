/*
 * Pairs a CommentResource with a CommentRateItem. Both are private and read only through getters,
 * with no setters to fill them.
 */
package com.selbezo.model.result;

import com.selbezo.model.entity.CommentRateItem;
import com.selbezo.model.entity.CommentResource;
import java.io.Serializable;

public class CommentRateSubmitResult implements Serializable {
    private CommentResource comment;
    private CommentRateItem rate;

    public CommentResource getComment() {
        return comment;
    }

    public CommentRateItem getRate() {
        return rate;
    }
}
