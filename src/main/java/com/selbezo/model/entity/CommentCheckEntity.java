/*
 * Serializable holder of one public int field, checkComment, with no methods.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class CommentCheckEntity implements Serializable {
    public int checkComment;
}
