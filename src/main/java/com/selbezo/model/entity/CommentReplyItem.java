/*
 * Serializable reply record holding two UserInfo values, userSimple and beUser, the id of the
 * comment it belongs to, its own replyId, its text and a creation time as a long. Only lightCounts
 * has a setter; every other field is read through its getter.
 */
package com.selbezo.model.entity;

import com.selbezo.model.entity.loginentity.UserInfo;
import java.io.Serializable;

public class CommentReplyItem implements Serializable {
    private UserInfo beUser;
    private long commentId;
    private long createTime;
    /**
     * Boxed Integer, so getFloorCount can return null; unboxing it to int without a check would
     * throw.
     */
    private Integer floorCount;
    private int lightCounts;
    private String replyContent;
    private long replyId;
    private UserInfo userSimple;

    public UserInfo getBeUser() {
        return beUser;
    }

    public long getCommentId() {
        return commentId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public Integer getFloorCount() {
        return floorCount;
    }

    public int getLightCounts() {
        return lightCounts;
    }

    public void setLightCounts(int lightCounts) {
        this.lightCounts = lightCounts;
    }

    public String getReplyContent() {
        return replyContent;
    }

    public long getReplyId() {
        return replyId;
    }

    public UserInfo getUserSimple() {
        return userSimple;
    }
}
