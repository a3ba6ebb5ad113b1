/*
 * Stores an imported texture pack as an ORMLite row; toMCResources copies it into a new
 * McResources flagged as local, as LocalSkin does with base type 102.
 */
package com.selbezo.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A texture pack file the user imported from the device. remark holds "baseType,version".
 */
@DatabaseTable(tableName = "tb_local_texture")
public class LocalTexture implements Serializable {
    /**
     * Generated on insert and null until then; it is copied unchanged into the resource id.
     */
    @DatabaseField(generatedId = true)
    private Long id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String address;
    /**
     * It has only a setter and toMCResources does not copy it, so the converted resource carries
     * no remark.
     */
    @DatabaseField
    private String remark;
    @DatabaseField
    private Integer encryptType;
    @DatabaseField
    public String md5;
    @DatabaseField
    private long createTime;
    @DatabaseField
    private long updateTime;

    /**
     * As a local resource (base type 104) under this row's id, named and addressed by the file.
     */
    public McResources toMCResources() {
        McResources r = new McResources();
        r.setId(id);
        r.setBaseTypeId(104);
        r.setTitle(name);
        r.setAddress(address);
        // Unlike the skin conversion, no sex is set on the resource.
        r.setMd5(md5);
        r.setCreateTime(createTime);
        // publishTime takes updateTime, and databaseTime repeats createTime.
        r.setPublishTime(updateTime);
        r.setDatabaseTime(createTime);
        // Read through the getter, so a null column arrives as 0.
        r.setEncryptType(getEncryptType());
        r.isLocal = true;
        return r;
    }

    public Long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * A null column value reads as 0.
     */
    public Integer getEncryptType() {
        return encryptType == null ? 0 : encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
