/*
 * A read-only record of one comment. It holds the comment id, subject type, content, creation time
 * and lightCounts, plus oTitle, oSubType and objectId. Every field has a getter and none has a
 * setter.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class MyComment implements Serializable {
    private long commentId;
    private int commentSubjectType;
    private String content;
    private long createTime;
    private int lightCounts;
    private int oSubType;
    private String oTitle;
    private long objectId;

    public long getCommentId() {
        return commentId;
    }

    public int getCommentSubjectType() {
        return commentSubjectType;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getLightCounts() {
        return lightCounts;
    }

    /**
     * The getters getoSubType and getoTitle keep the field's lowercase o prefix, so callers must
     * use these exact names.
     */
    public int getoSubType() {
        return oSubType;
    }

    public String getoTitle() {
        return oTitle;
    }

    public long getObjectId() {
        return objectId;
    }
}
