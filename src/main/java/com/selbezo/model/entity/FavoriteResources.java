/*
 * Holds a favorited resource as a serializable bean. getAddress and getCoverImage turn relative
 * paths into full URLs with Constant.PkgUrl and Constant.ImgUrl, and leave values starting with
 * "http" unchanged. Its id is a Long, where the other resource beans use Integer. The discount,
 * encryptType and refCount fields are public ints without accessors and are 0 unless assigned.
 */
package com.selbezo.model.entity;

import com.selbezo.model.Constant;

import java.io.Serializable;

public class FavoriteResources implements Serializable {
    private static final long serialVersionUID = 5156568195210428199L;

    private Long id;
    private String address;
    private String coverImage;
    private String briefDesc;
    private String description;
    private String title;
    private Integer typeId;
    private Integer baseTypeId;
    private McType mcType;
    private long createTime;
    private long publishTime;
    private Integer status;
    private Long objectSize;
    private ResourceStatModel statDl;

    /**
     * Public int read and written directly; 0 unless assigned.
     */
    public int discount;

    public int encryptType;

    //使用次数
    public int refCount;

    /**
     * An address starting with "http" is returned as is; otherwise Constant.PkgUrl is prepended,
     * so "p/m.zip" becomes Constant.PkgUrl followed by "p/m.zip". The address must be set first,
     * or startsWith throws NullPointerException.
     */
    public String getAddress() {
        if(address.startsWith("http")){
            return address;
        }
        return Constant.PkgUrl + address;
    }

    public Integer getBaseTypeId() {
        return baseTypeId;
    }

    public String getBriefDesc() {
        return briefDesc;
    }

    /**
     * Same prefix rule with Constant.ImgUrl; a null cover image throws NullPointerException.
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

    public String getDescription() {
        return description;
    }

    /**
     * Because this is a Long, Long.equals against an Integer id from another bean returns false
     * even when the numbers match.
     */
    public Long getId() {
        return id;
    }

    public McType getMcType() {
        return mcType;
    }

    public Long getObjectSize() {
        return objectSize;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public ResourceStatModel getStatDl() {
        return statDl;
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

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBaseTypeId(Integer baseTypeId) {
        this.baseTypeId = baseTypeId;
    }

    public void setBriefDesc(String briefDesc) {
        this.briefDesc = briefDesc;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMcType(McType mcType) {
        this.mcType = mcType;
    }

    public void setObjectSize(Long objectSize) {
        this.objectSize = objectSize;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }

    public void setStatDl(ResourceStatModel statDl) {
        this.statDl = statDl;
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

}
