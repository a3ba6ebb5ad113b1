/*
 * Holds one comment id as a long in tieCmtId.
 */
package com.selbezo.model.entity.community;

import java.io.Serializable;

public class CommentId implements Serializable {
    public long tieCmtId;
}
