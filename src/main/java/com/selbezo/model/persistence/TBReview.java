/*
 * Maps one row of the tb_review table through ORMLite with nearly the same shape as the resource
 * entity, plus a persisted verify column. Only fields marked @DatabaseField are stored, so md5,
 * the ext strings, mcType, isLocal and authorUserName stay in memory. The address and cover
 * getters build full URLs from stored relative paths, but getAddress ignores isLocal and
 * getObjectSize can return null.
 */
package com.selbezo.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selbezo.model.Constant;
import com.selbezo.model.entity.McType;
import com.selbezo.model.entity.StringUtils;

import java.io.Serializable;

@DatabaseTable(tableName = "tb_review")
public class TBReview implements Serializable {

    /**
     * Primary key, filled by ORMLite or by the constructor that takes an id.
     */
    @DatabaseField(id = true)
    private Long id;

    /**
     * 1 已下载本地 2 本地服务器均删除 3 有本地缓存，云端删除的数据 4 在线（预览用的临时数据）
     */
    public static final int ONLINE = 4;
    public static final int DOWNLOADED = 1;
    public static final int NEED_DELETE = 2;
    public static final int NEED_ADD = 3;

    /*
     * 资源名
     */
    @DatabaseField
    private String title;

    /*
     * 封面图
     */
    @DatabaseField
    private String coverImage;

    /*
     * 简介
     */
    @DatabaseField
    private String briefDesc;

    /*
     * 详细介绍
     */
    @DatabaseField
    private String description;

    /*
     * 资源类型
     */
    @DatabaseField
    private Integer baseTypeId;

    /*
     * 子类型
     */
    @DatabaseField
    private Integer typeId;

    /**
     * Returned by getObjectSize as stored, so it may be null, unlike the resource entity's zero
     * default.
     */
    @DatabaseField
    private Long objectSize;

    /*
     * 地址
     */
    @DatabaseField
    private String address;

    /*
     * 创建时间
     */
    @DatabaseField
    private long createTime;

    /*
     * 发布时间
     */
    @DatabaseField
    private long publishTime;

    /*
     * 状态
     */
    @DatabaseField
    private Integer status;

    /**
     * 类型名字
     */
    @DatabaseField
    private String typeName;


    @DatabaseField
    private Long databaseTime;

    /**
     * No column annotation, so the hash is not written to tb_review and reads back null after
     * loading.
     */
    private String md5;

    @DatabaseField
    private String resVersion;

    /**
     * Not a column; it holds only what callers set.
     */
    private McType mcType;



    /**
     * The ext fields carry no column annotation and are not persisted.
     */
    private String ext1;

    private String ext2;

    /**
     * Not consulted by getAddress in this class, unlike in the resource entity.
     */
    public boolean isLocal;

    private String ext3;

    /**
     * Public and persisted, so it is stored with the row and can be assigned without a setter.
     */
    @DatabaseField
    public Integer verify;

    public String getAddress() {
        // Only addresses starting with http, which includes https, are returned unchanged.
        if (address != null && address.startsWith("http"))
            return address;
        // A relative address gets Constant.PkgUrl prefixed; a null address yields the prefix
        // alone.
        return new StringBuilder().append(Constant.PkgUrl).append(address == null ? "" : address).toString();
    }

    public String getAuthorUserName() {
        return authorUserName;
    }

    public Integer getBaseTypeId() {
        return baseTypeId;
    }

    public String getBriefDesc() {
        return briefDesc;
    }

    public String getCoverImage() {
        // A null or empty cover yields an empty string instead of the bare image prefix.
        if (StringUtils.isEmpty(coverImage)) {
            return "";
        }
        // A relative "c.jpg" becomes Constant.ImgUrl followed by "c.jpg"; absolute values are
        // kept.
        return coverImage.startsWith("http") ? coverImage : Constant.ImgUrl + coverImage;
    }

    public long getCreateTime() {
        return createTime;
    }

    public Long getDatabaseTime() {
        return databaseTime;
    }

    public String getDescription() {
        return description;
    }

    public String getExt1() {
        return ext1;
    }

    public String getExt2() {
        return ext2;
    }

    public String getExt3() {
        return ext3;
    }

    public Long getId() {
        return id;
    }

    public McType getMcType() {
        return mcType;
    }

    public String getMd5() {
        return md5;
    }

    public Long getObjectSize() {
        return objectSize;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public String getResVersion() {
        return resVersion;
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

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAuthorUserName(String authorUserName) {
        this.authorUserName = authorUserName;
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

    public void setDatabaseTime(Long databaseTime) {
        this.databaseTime = databaseTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public void setExt2(String ext2) {
        this.ext2 = ext2;
    }

    public void setExt3(String ext3) {
        this.ext3 = ext3;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMcType(McType mcType) {
        this.mcType = mcType;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setObjectSize(Long objectSize) {
        this.objectSize = objectSize;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }

    public void setResVersion(String resVersion) {
        this.resVersion = resVersion;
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

    /**
     * Not persisted; the accessors above read and write it even though it is declared after them.
     */
    private String authorUserName;

    public TBReview() {
    }

    /**
     * Sets only the key; every other field keeps its default.
     */
    public TBReview(Long id) {
        this.id = id;
    }

    private static final long serialVersionUID = 1427188338198l;

}
