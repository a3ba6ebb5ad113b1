/*
 * Stores one add-on package row in the tb_local_addon table through ORMLite, recording where the
 * add-on came from, its pack and dependent texture identifiers, file locations, times and
 * integrity data. Apart from the null-ignoring time setters and the null-to-0 default of
 * getEncryptType, the accessors are plain. toMCResources copies part of the fields into a
 * McResources, whose getAddress then decides whether the stored address is prefixed, based on
 * where the add-on came from.
 */
package com.selbezo.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 本地Addon实体
 * 
 */
@DatabaseTable(tableName = "tb_local_addon")
public class AddonItem implements Serializable {
    private static final long serialVersionUID = 3844382510740798314L;
    /**
     * Values for comeFrom; toMCResources treats only NATIVE as local.
     */
    public static final int ONLINE = 0;//服务器上的资源
    public static final int NATIVE = 1;//本地资源

    /**
     * addon主键
     */
    @DatabaseField(id = true)
    private Long id;

    /**
     * 创建者Id，0:论坛，-1表示本地
     */
    @DatabaseField
    private long userId;

    /**
     * 1:本地,论坛上的添加为0(AddonItem.ONLINE)
     */
    @DatabaseField
    private int comeFrom;
    /**
     * 名称
     */
    @DatabaseField
    private String name;

    /**
     * The pack id, pack version and dependency fields are stored as strings. None of them is
     * copied by toMCResources.
     */
    @DatabaseField
    private String addonPackId;
    @DatabaseField
    private String addonPackVersion;
    @DatabaseField
    private String dependentTexturePackId;
    @DatabaseField
    private String dependentTexturePath;
    @DatabaseField
    private String dependentPackVersion;
    /**
     * Not carried over by toMCResources either.
     */
    @DatabaseField
    private String zipPath;
    /**
     * 创建日期
     */
    @DatabaseField
    private long createTime;

    /**
     * 在本地数据中的入库时间
     */
    @DatabaseField
    private long databaseTime;
    /**
     * 更新日期
     */
    @DatabaseField
    private long updateTime;
    /**
     * 文件名字
     */
    @DatabaseField
    private String address;
    /**
     * 文件MD5，用于校验完整性
     */
    @DatabaseField
    private String md5;
    /**
     * 6:DES,2:AES
     */
    @DatabaseField
    private Integer encryptType;
    /**
     * 存储路径
     */
    @DatabaseField
    private String path;
    
    /**
     * 资源版本
     */
    @DatabaseField
    private String resVersion;
    
    /**
     * 资源标签，有就是vip
     */
    @DatabaseField
    private String resTag;

    /**
     * 业务类型，如地形，贴图
     */
    @DatabaseField
    private String typeName;

    /**
     * 描述的标签
     */
    @DatabaseField
    private String briefDesc;
    /**
     * 缩略图
     */
    @DatabaseField
    private String coverImage;
    
    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Integer getEncryptType() {
        // A null encryptType reads as 0; the setter still allows null to be stored.
        return encryptType == null?0:encryptType;
    }

    public void setEncryptType(Integer encryptType) {
        this.encryptType = encryptType;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getBriefDesc() {
        return briefDesc;
    }

    public void setBriefDesc(String briefDesc) {
        this.briefDesc = briefDesc;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Compared against NATIVE in toMCResources. 0 (ONLINE) and any value other than 1 count as not
     * local.
     */
    public int getComeFrom() {
        return comeFrom;
    }

    public void setComeFrom(int comeFrom) {
        this.comeFrom = comeFrom;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResVersion() {
        return resVersion;
    }

    public void setResVersion(String resVersion) {
        this.resVersion = resVersion;
    }

    public String getResTag() {
        return resTag;
    }

    public void setResTag(String resTag) {
        this.resTag = resTag;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /**
     * The field is a primitive long, so the boxed result is never null and is 0 until set.
     */
    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        // A null argument is ignored and the previous value kept. With updateTime at 500,
        // setUpdateTime(null) leaves 500.
        if (updateTime != null)
            this.updateTime = updateTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * Never null, for the same reason as getUpdateTime.
     */
    public Long getDatabaseTime() {
        return databaseTime;
    }

    public void setDatabaseTime(Long databaseTime) {
        // Like setUpdateTime, a null leaves the stored value unchanged.
        if (databaseTime != null)
            this.databaseTime = databaseTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getDependentTexturePath() {
        return dependentTexturePath;
    }

    public void setDependentTexturePath(String dependentTexturePath) {
        this.dependentTexturePath = dependentTexturePath;
    }

    public String getDependentTexturePackId() {
        return dependentTexturePackId;
    }

    public void setDependentTexturePackId(String dependentTexturePackId) {
        this.dependentTexturePackId = dependentTexturePackId;
    }

    public String getDependentPackVersion() {
        return dependentPackVersion;
    }

    public void setDependentPackVersion(String dependentPackVersion) {
        this.dependentPackVersion = dependentPackVersion;
    }

    /**
     * Copied as is into McResources.address by toMCResources.
     */
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAddonPackId() {
        return addonPackId;
    }

    public void setAddonPackId(String addonPackId) {
        this.addonPackId = addonPackId;
    }

    public String getAddonPackVersion() {
        return addonPackVersion;
    }

    public void setAddonPackVersion(String addonPackVersion) {
        this.addonPackVersion = addonPackVersion;
    }

    public String getZipPath() {
        return zipPath;
    }

    public void setZipPath(String zipPath) {
        this.zipPath = zipPath;
    }

    /**
     * 转换成模块资源对象
     * 
     * @return
     */
    public McResources toMCResources() {
        // Fields such as md5, userId, coverImage, typeName, briefDesc and path are not copied, so
        // they are unset on the result.
        McResources r = new McResources();
        r.setId(this.id);
        // Fixed base type id for every converted add-on, whatever typeName holds.
        r.setBaseTypeId(77);
        r.setTitle(this.name);
        // Because isLocal is set further down, McResources.getAddress later returns this address
        // unchanged for native add-ons but prefixes it with Constant.PkgUrl for others, unless it
        // starts with "http".
        r.setAddress(this.address);
        r.setCreateTime(this.createTime);
        // The publish time of the result comes from updateTime.
        r.setPublishTime(this.updateTime);
        // The result's databaseTime is filled from createTime, not from this item's databaseTime.
        r.setDatabaseTime(this.createTime);
        // Goes through getEncryptType so that a null becomes 0 before reaching
        // McResources.setEncryptType, which takes a primitive int and would fail to unbox null.
        r.setEncryptType(getEncryptType());
        // true only when comeFrom is exactly NATIVE (1).
        r.isLocal = this.comeFrom == AddonItem.NATIVE;
        r.setResVersion(this.resVersion);
        return r;
    }
}
