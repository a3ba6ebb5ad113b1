/*
 * Holds a favorited article as a serializable bean whose accessor names differ from its fields.
 * getAddress and setAddress work on url, getBriefDesc and setBriefDesc on authorName, and
 * getDescription and setDescription on introduction. The address and cover getters build full URLs
 * by prefixing Constant.PkgUrl or Constant.ImgUrl, unless the value already starts with "http".
 */
package com.selbezo.model.entity;

import com.selbezo.model.Constant;

import java.io.Serializable;

public class FavoriteArtical implements Serializable {
    private static final long serialVersionUID = 1267422881720124320L;

    private Integer id;
    private String url;
    private String coverImage;
    private String authorName;
    private String introduction;
    private String title;
    private String typeName;
    private Integer typeId;
    private Integer status;
    private long createTime;
    private long publishTime;
    private ResourceStatModel statPv;
    private Integer videoFlag;

    /**
     * Reads the url field: a value starting with "http" comes back unchanged, otherwise
     * Constant.PkgUrl is prepended, so "a/1.html" becomes Constant.PkgUrl followed by "a/1.html".
     * A null url throws NullPointerException.
     */
    public String getAddress() {
        if(url.startsWith("http")){
            return url;
        }
        return Constant.PkgUrl + url;
    }

    /**
     * Returns authorName; the class has no separate brief description field.
     */
    public String getBriefDesc() {
        return authorName;
    }

    /**
     * Same rule as getAddress, but with Constant.ImgUrl as the prefix; a null cover image throws
     * NullPointerException.
     */
    public String getCoverImage() {
        if(coverImage.startsWith("http")){
            return coverImage;
        }
        return Constant.ImgUrl + coverImage;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * Returns introduction, the field setDescription writes.
     */
    public String getDescription() {
        return introduction;
    }

    public Integer getId() {
        return id;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public ResourceStatModel getStatPv() {
        return statPv;
    }

    public Integer getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public Integer getVideoFlag() {
        return videoFlag;
    }

    /**
     * Stores into url, the field getAddress reads.
     */
    public void setAddress(String url) {
        this.url = url;
    }

    public void setBriefDesc(String authorName) {
        this.authorName = authorName;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setDescription(String introduction) {
        this.introduction = introduction;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }

    public void setStatPv(ResourceStatModel statPv) {
        this.statPv = statPv;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTypeId(Integer typeId) {
        this.typeId = typeId;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public void setVideoFlag(Integer videoFlag) {
        this.videoFlag = videoFlag;
    }

}
