/*
 * Records one script file in the tb_local_plugin table through ORMLite, with a generated integer
 * key, the id of the source resource, a load state and naming data. Several getters fill in
 * defaults, and getFullName, getDatabaseTime and getStatus also write that default back into the
 * field, so reading one of them changes the object. toMCResources converts the item to a
 * McResources that is always marked local.
 */
package com.selbezo.model.persistence;

import android.os.Environment;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;

/**
 * 本地JS实体
 * 
 */
@DatabaseTable(tableName = "tb_local_plugin")
public class JsItem implements Serializable {
    private static final long serialVersionUID = -2264612494920806056L;
    /**
     * Values for state, as listed in the field's comment.
     */
    public final static int UNLOAD = -1;
    public final static int NEEDlOAD = 0;
    public final static int LOADDED = 1;

    /**
     * js主键
     */
    @DatabaseField(generatedId = true)
    private Integer id;
    /**原资源ID**/
    @DatabaseField
    public Long oriId;

    /**
     * 状态 LOADDED:1,NEEDlOAD:0,UNLOAD:-1
     */
    @DatabaseField
    public int state;
    /**是否来自本地，
     * 论坛上的添加为false**/
    @DatabaseField
    public boolean isLocal;
    /**文件全路径**/
    @DatabaseField
    public String fullName;
    /**名称，
     * 一般不带后缀名**/
    @DatabaseField
    public String name;
    /**显示标题**/
    @DatabaseField
    private String title;
    /**本地有值**/
    @DatabaseField
    private Long updateTime;
    /**
     * Nullable. getDatabaseTime replaces null with 1 and keeps it.
     */
    @DatabaseField
    private Long databaseTime;
    /**本地有值**/
    @DatabaseField
    private Long createTime;
    /**
     * resVersion, size and the fields below are not persisted, so rows read from the table come
     * back without them.
     */
    public String resVersion;
    /**6:DES,2:AES**/
    @DatabaseField
    private Integer encryptType;
    /**
     * 文件MD5，用于校验完整性
     */
    @DatabaseField
    public String md5;

    public long size;

    private String typeName;
    private boolean fromMcResource;
    private String coverImage;
    private Integer status;
    private String briefDesc;
    
    
    /**
     * 转换成模块资源对象
     * @return
     */
    public McResources toMCResources(){
        McResources r = new McResources();
        // The result's id is oriId, which can be null for scripts with no source resource.
        r.setId(this.oriId);
        // Fixed base type id for every converted script.
        r.setBaseTypeId(106);
        r.setTitle(this.title);
        // Reads the field directly rather than getFullName, so no default path is made here and a
        // null fullName stays null.
        r.setAddress(this.fullName);
        // createTime is nullable, while McResources.setCreateTime takes a long, so null is mapped
        // to 0.
        r.setCreateTime(this.createTime == null ? 0 : this.createTime);
        r.setPublishTime(getUpdateTime());
        // Passes the nullable createTime as is, because McResources.setDatabaseTime accepts a
        // Long.
        r.setDatabaseTime(this.createTime);
        r.setEncryptType(getEncryptType());

        // Set to true whatever this item's isLocal holds, so a non-null fullName comes back
        // unchanged from getAddress.
        r.isLocal = true;
        r.setResVersion(this.resVersion);
        return r;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Long getOriId() {
        return oriId;
    }

    public void setOriId(Long oriId) {
        this.oriId = oriId;
    }

    public void setState(int set_state) {
        state = set_state;
    }

    public int getState() {
        return state;
    }

    public void setLocal(boolean val) {
        isLocal = val;
    }

    public boolean getLocal() {
        return isLocal;
    }

    public String getFullName() {
        // Assigns the path on first read. A title of "fly" gives <external
        // storage>/mctools/scripts/fly.js, and a null title gives a file named "null.js" because
        // string concatenation writes null as "null".
        if (this.fullName == null) {
            this.fullName =
                    Environment.getExternalStorageDirectory() + "/mctools/scripts"
                            + File.separator + this.getTitle() + ".js";
        }
        return fullName;
    }

    public void setFullName(String val) {
        this.fullName = val;
    }

    public String getName() {
        // Adds ".js" when there is no dot or the only dot is at index 0: "fly" becomes "fly.js",
        // ".x" becomes ".x.js", and "a.js" is unchanged. A null name stays null.
        if (this.name != null && this.name.indexOf(".") <= 0) {
            return this.name + ".js";
        }
        return this.name;
    }

    public void setName(String val) {
        this.name = val;
    }

    public Long getDatabaseTime() {
        // Stores 1 when unset, so later reads and saves see 1 rather than null.
        if (this.databaseTime == null) {
            this.databaseTime = 1L;
         }
        
        return databaseTime;
    }

    public void setDatabaseTime(Long databaseTime) {
        this.databaseTime = databaseTime;
    }
    public long getUpdateTime() {
        // An unset updateTime reads as 0.
        return updateTime == null ? 0L : updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    public Long getCreateTime()
    {
        return createTime;
    }

    public void setCreateTime(Long createTime)
    {
        this.createTime = createTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFromMcResource() {
        return fromMcResource;
    }

    public void setFromMcResource(boolean fromMcResource) {
        this.fromMcResource = fromMcResource;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public Integer getStatus() {
        // Stores McResources.DOWNLOADED when unset. The field is not persisted, so loaded rows
        // start from this default.
        if (this.status == null) {
            this.status = McResources.DOWNLOADED;
        }
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getBriefDesc() {
        return briefDesc;
    }

    public void setBriefDesc(String briefDesc) {
        this.briefDesc = briefDesc;
    }

    public Integer getEncryptType() {
        // A null encryptType reads as 0.
        return encryptType==null?0:encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }
}
