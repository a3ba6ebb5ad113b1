/*
 * Holds one contributed resource record as a serializable bean whose accessors mostly pass values
 * straight through. The address and cover image getters do real work: each turns a stored relative
 * path into a full URL by adding a base prefix, unless the value already starts with "http". The
 * time fields are primitive longs and read 0 until set, while the other numbers are boxed and may
 * be null.
 */
package com.selbezo.model.entity;

import com.selbezo.model.Constant;

import java.io.Serializable;

/**
 * 贡献的资源
 */
public class ContributeDataItem implements Serializable {
    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 3208885483213996373L;

    private Integer id;
    private String address;
    private String coverImage;
    private String briefDesc;
    private String description;
    private String title;
    private String typeName;
    private Integer typeId;
    private Integer baseTypeId;
    private McType mcType;
    private long createTime;
    private long updateTime;
    private long publishTime;
    // 审核状态
    private Integer verifyStatus;
    // 审核位置
    private Integer auditingPos;
    // 资源状态
    private Integer status;
    private Long objectSize;
    /**
     * Public and without accessors, so it is read and written directly, unlike the private fields
     * above it.
     */
    public long lastUpdateTime;

    /**
     * Prefix used only by this class's getCoverImage; it is public and not final, so reassigning
     * it changes the cover URL every instance returns from then on.
     */
    public static String ImgUrl = "http://img.cdn-images.example";

    /**
     * Returns the address unchanged when it starts with "http", which also covers "https", and
     * otherwise prepends Constant.PkgUrl, so "pkg/a.zip" becomes Constant.PkgUrl followed by
     * "pkg/a.zip"; the address must be set first, because startsWith on a null field throws
     * NullPointerException.
     */
    public String getAddress() {
        if(address.startsWith("http")){
            return address;
        }
        return Constant.PkgUrl + address;
    }

    public Integer getAuditingPos() {
        return auditingPos;
    }

    public Integer getBaseTypeId() {
        return baseTypeId;
    }

    public String getBriefDesc() {
        return briefDesc;
    }

    /**
     * Same rule as getAddress, but the prefix is this class's ImgUrl rather than a Constant field;
     * a null cover image throws NullPointerException.
     */
    public String getCoverImage() {
        if(coverImage.startsWith("http")){
            return coverImage;
        }
        return ImgUrl + coverImage;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getDescription() {
        return description;
    }

    public Integer getId() {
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

    public long getUpdateTime() {
        return updateTime;
    }

    public Integer getVerifyStatus() {
        return verifyStatus;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAuditingPos(Integer auditingPos) {
        this.auditingPos = auditingPos;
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

    public void setId(Integer id) {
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

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setVerifyStatus(Integer verifyStatus) {
        this.verifyStatus = verifyStatus;
    }

}
