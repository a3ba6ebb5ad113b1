/*
 * Serializable comment record that can nest: beComment holds another CommentResource, with
 * beCmtId, beUser and beUserId beside it as public fields. Content, creation time and rating score
 * are public too; commentId, floorCount, objectId and userSimple only have getters, while
 * currentLike, lightCounts and listType have getters and setters.
 */
package com.selbezo.model.entity;

import com.selbezo.model.entity.loginentity.UserInfo;
import java.io.Serializable;

public class CommentResource implements Serializable {
    public long beCmtId;
    /**
     * Same type as the enclosing class, so a chain of nested comments is possible; code walking it
     * must stop at null.
     */
    public CommentResource beComment;
    public UserInfo beUser;
    public long beUserId;
    /**
     * Boxed Long, like objectId and the Integer floorCount, so these getters may return null.
     */
    private Long commentId;
    public String content;
    public long createTime;
    private boolean currentLike;
    private Integer floorCount;
    private int lightCounts;
    private int listType;
    private Long objectId;
    public float ratingScore;
    private UserInfo userSimple;

    public Long getCommentId() {
        return commentId;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public boolean getCurrentLike() {
        return currentLike;
    }

    public void setCurrentLike(boolean currentLike) {
        this.currentLike = currentLike;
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

    public int getListType() {
        return listType;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public Long getObjectId() {
        return objectId;
    }

    public UserInfo getUserSimple() {
        return userSimple;
    }
}
