/*
 * Maps one row of the tb_resources table through ORMLite, where only fields annotated
 * @DatabaseField become columns and the rest live in memory or in a Java-serialized copy. Getters
 * turn stored relative paths into full URLs by prefixing a configured base unless the value
 * already starts with http, and they default several nullable numbers to zero. The extension
 * strings drive skin handling: ext2 picks the skin layout, ext3 holds the skin zip URL and ext4
 * its hash. checkMd5 prefers ext4 over md5 for skin zip files. Several checks unbox baseTypeId or
 * id, so those must be set before they are called.
 */
package com.selbezo.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selbezo.model.Constant;
import com.selbezo.model.entity.McType;
import com.selbezo.model.entity.StringUtils;
import com.selbezo.model.enums.McResourceBaseTypeEnums;

import java.io.Serializable;

@DatabaseTable(tableName = "tb_resources")
public class McResources implements Serializable {

    /**
     * Ids at or above this bound count as personal works in isPersonalWorks; for example id
     * 10000000001 counts and 9999999999 does not.
     */
    public static final long PERSONAL_WORKS_ID_START = 10000000000l;

    /**
     * Primary key of the table, filled by ORMLite from the row or directly by the constructor that
     * takes an id.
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

    /**
     * Plain public field with no column annotation, so it is not stored in tb_resources.
     */
    public String recommend;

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
     * Nullable column; getObjectSize reports zero when no size was stored.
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

    /*
     * 用户id
     */
    @DatabaseField
    private long userId;

    /**
     * Nullable column; getEncryptType reports zero for a row that has none.
     */
    @DatabaseField
    private Integer encryptType;

    /**
     * 类型名字
     */
    @DatabaseField
    private String typeName;

    @DatabaseField
    private String sex;

    @DatabaseField
    private Long databaseTime;

    /**
     * Hash compared by checkMd5, unless a skin zip hash in ext4 takes over for .zip files.
     */
    @DatabaseField
    private String md5;

    @DatabaseField
    private String resVersion;

    /**
     * Not a column; it holds the type object supplied by callers and is empty again when the row
     * is reloaded.
     */
    private McType mcType;



    private String ext1;

    /**
     * Skin layout key read by getSkinType: "4D" or "3D" in any case means a zip skin, "双层" a
     * double-layer skin, and anything else, including null, a single-layer skin.
     */
    private String ext2;

    @SuppressWarnings("unused")
    public boolean isReview;


    /**
     * When true, getAddress returns a non-null address unchanged instead of treating it as
     * relative to the package base.
     */
    public boolean isLocal;

    /**
     * Nullable holder; getModpkg maps null to 0, while setModpkg always stores a value.
     */
    private Integer modpkg;

    /**
     * Persisted column, unlike the extension fields around it.
     */
    @DatabaseField
    private Integer fromWhere;

    private String ext8;

    public Integer getFromWhere() {
        return fromWhere;
    }

    public void setFromWhere(Integer fromWhere) {
        this.fromWhere = fromWhere;
    }

    public int getModpkg() {
        return modpkg == null ? 0 : modpkg;
    }

    public void setModpkg(int modpkg) {
        this.modpkg = modpkg;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getExt3() {
        return ext3;
    }

    public void setExt3(String ext3) {
        this.ext3 = ext3;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getExt1() {
        return ext1;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public String getExt2() {
        return ext2;
    }

    public void setExt2(String ext2) {
        this.ext2 = ext2;
    }

    public McType getMcType() {
        return mcType;
    }

    public void setMcType(McType mcType) {
        this.mcType = mcType;
    }

    //审核状态
    @SuppressWarnings("unused")
    public String statusOpinion;

    @SuppressWarnings("unused")
    public Integer verify;

    /**
     * Skin zip location read by getSkinZipUrl; relative values get a fixed package host prefix.
     */
    private String ext3;

    @SuppressWarnings("unused")
    public int vipPayMoney;
    @SuppressWarnings("unused")
    public int payMoney;

    private static final long serialVersionUID = 1427188338198l;

    public McResources() {

    }

    public McResources(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCoverImage() {
        // A null or empty cover yields an empty string rather than the image prefix on its own.
        if (StringUtils.isEmpty(coverImage)) {
            return "";
        }
        // Values starting with http, which includes https, are kept; a relative "a.png" becomes
        // Constant.ImgUrl followed by "a.png".
        return coverImage.startsWith("http") ? coverImage : Constant.ImgUrl + coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public String getBriefDesc() {
        return briefDesc;
    }

    public void setBriefDesc(String briefDesc) {
        this.briefDesc = briefDesc;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getBaseTypeId() {
        return baseTypeId;
    }

    public void setBaseTypeId(Integer baseTypeId) {
        this.baseTypeId = baseTypeId;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public void setTypeId(Integer typeId) {
        this.typeId = typeId;
    }

    public Long getObjectSize() {
        return objectSize == null ? 0 : objectSize;
    }

    public void setObjectSize(Long objectSize) {
        this.objectSize = objectSize;
    }

    public String getAddress() {
        // An absolute address, or any non-null address when isLocal is set, is returned as stored.
        if (address != null && (address.startsWith("http") || isLocal))
            return address;
        // Otherwise the package base is prefixed; a null address yields the bare Constant.PkgUrl
        // rather than null.
        return new StringBuilder().append(Constant.PkgUrl).append(address == null ? "" : address).toString();
    }

    /**
     * Raw stored value, without the prefixing that getAddress applies.
     */
    public String getOriginalAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public Long getDatabaseTime() {
        return databaseTime;
    }

    public void setDatabaseTime(Long databaseTime) {
        this.databaseTime = databaseTime;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    private String authorUserName;

    public String getAuthorUserName() {
        return authorUserName;
    }

    public void setAuthorUserName(String authorUserName) {
        this.authorUserName = authorUserName;
    }

    public String getResVersion() {
        return resVersion;
    }

    public void setResVersion(String resVersion) {
        this.resVersion = resVersion;
    }

    public boolean isPersonalWorks() {
        // Unboxes id, so calling this before an id is set throws NullPointerException.
        return id >= PERSONAL_WORKS_ID_START;
    }

    public Integer getEncryptType() {
        return encryptType == null ? 0 : encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    public boolean isExpandPackage() {
        // Compares the base type code with the expansion-package code; baseTypeId must be
        // non-null.
        return baseTypeId.intValue() == McResourceBaseTypeEnums.ExpandPackage.getCode();
    }

    public String getSkinZipUrl() {
        // Non-skin resources report no zip URL.
        if (baseTypeId.intValue() != McResourceBaseTypeEnums.Skin.getCode()) {
            return null;
        }

        if (ext3 != null) {
            // Both http and https values are kept; any other value, such as a path starting with a
            // slash, is appended to the fixed package host, and a null ext3 falls through to
            // return null.
            return ext3.startsWith("http://") || ext3.startsWith("https://") ? ext3 : "http://pkg.resources.example" + ext3;
        }
        return ext3;
    }

    public String getSkinZipMd5() {
        // ext4 is treated as the zip hash only for skin resources; other types report null.
        if (baseTypeId.intValue() == McResourceBaseTypeEnums.Skin.getCode()) {
            return ext4;
        }

        return null;
    }

    private enum SkinType {
        SkinZip,//4D皮肤、3D皮肤，有zip包url地址
        SkinDoubleLayers,//双层皮肤
        SkinSingleLayer;//单层皮肤
    }

    private SkinType getSkinType() {
        SkinType skinType = SkinType.SkinSingleLayer;

        if (ext2 != null && (ext2.equalsIgnoreCase("4D") || ext2.equalsIgnoreCase("3D"))) {
            return SkinType.SkinZip;
        }
        // Falls back to single-layer when ext2 is null or matches neither marker.
        return ext2 != null && ext2.equalsIgnoreCase("双层") ? SkinType.SkinDoubleLayers : skinType;
    }

    public boolean isSingleLayerSkin() {
        return getSkinType() == SkinType.SkinSingleLayer;
    }

    public boolean isZipSkin() {
        return getSkinType() == SkinType.SkinZip;
    }

    /**
     * Hash of the skin zip, read by getSkinZipMd5 and checkMd5.
     */
    private String ext4;

    /**
     * Decides whether md5Data matches the expected hash for the file at path, and passes any file
     * whose expected hash is missing or too short to check.
     */
    public boolean checkMd5(String path, String md5Data) {
        String md5 = this.md5;
        if (this.ext4 != null) {
            // For a skin resource and a path ending in .zip, the zip hash replaces md5; path must
            // be non-null when ext4 is set.
            if (this.baseTypeId.intValue() == McResourceBaseTypeEnums.Skin.getCode() && path.endsWith(".zip")) {
                md5 = this.ext4;
            }
        }

        // A missing hash, or one shorter than 32 characters after trimming, skips the check and
        // passes.
        if (md5 == null || md5.trim().length() < 32) {
            return true;
        }

        // Passes only when md5Data is non-null and the expected hash ends with it, so a trailing
        // part of the full hash also matches; a stored hash ending "9f0e" passes md5Data "9f0e".
        return !(md5Data == null || !md5.endsWith(md5Data));
    }

    public String getExt8() {
        return ext8;
    }

    public void setExt8(String ext8) {
        this.ext8 = ext8;
    }
}
