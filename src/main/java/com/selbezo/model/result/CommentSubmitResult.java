/*
 * Wraps one CommentResource, exposed only through a getter with no setter.
 */
package com.selbezo.model.result;

import com.selbezo.model.entity.CommentResource;
import java.io.Serializable;

public class CommentSubmitResult implements Serializable {
    private CommentResource comment;

    public CommentResource getComment() {
        return comment;
    }
}
