/*
 * Holds one resource record that ORMLite maps to the tb_resources table, together with in-memory
 * fields that have no @DatabaseField, such as mcType, authorUserName, the price fields and several
 * ext strings. Most accessors are plain, but a few compute their result: getCoverImage and
 * getAddress turn stored relative paths into full URLs, the skin helpers read ext2, ext3 and ext4,
 * and checkMd5 chooses which stored hash a downloaded file is compared with. AddonItem and JsItem
 * build instances of this class through their toMCResources methods.
 */
package com.selbezo.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selbezo.model.Constant;
import com.selbezo.model.entity.McType;
import com.selbezo.model.entity.StringUtils;
import com.selbezo.model.enums.McResourceBaseTypeEnums;

import java.io.Serializable;

/**
 * MC资源对象
 */
@DatabaseTable(tableName = "tb_resources")
public class McResources implements Serializable {
	private static final long serialVersionUID = 1427188338198L;
	/**
	 * Values for the status field, not for fromWhere. JsItem.getStatus falls back to DOWNLOADED
	 * when its own status is unset.
	 */
	public final static int ONLINE = 4;/*服务器的资源*/
	public final static int DOWNLOADED = 1;
	public final static int NEED_DELETE = 2;
	public final static int NEED_ADD = 3;
	/**
	 *地图关卡的ID前缀，生成规则也是此值+关卡id。
	 */
	public static final long PERSONAL_WORKS_ID_START = 10000000000L;
	/**
	 * 主键
	 */
	@DatabaseField(id = true)
	private Long id;

	/**
	 * 用户Id，倍福上的资源为0，自己发布的作品为真正的UserId，本地资源为-1
	 * 
	 * {@link McResources#PERSONAL_WORKS_ID_START}
	 */
	@DatabaseField
	private long userId;

	/**
	 * 业务ID
	 */
	@DatabaseField
	private Integer baseTypeId;
	/**
	 * 业务TYPEID
	 */
	@DatabaseField
	private Integer typeId;

	/**
	 * Not persisted, so it is null on rows loaded from the database until setMcType is called.
	 */
	private McType mcType;

	/**
	 * 类型名称，如皮肤
	 */
	@DatabaseField
	private String typeName;
	/**
	 * 标题
	 */
	@DatabaseField
	private String title;

	/**
	 * 图片路径
	 */
	@DatabaseField
	private String coverImage;

	/**
	 * 简介
	 */
	@DatabaseField
	private String briefDesc;

	/**
	 * 备注
	 */
	@DatabaseField
	private String description;

	/**
	 * 本地文件路径
	 */
	@DatabaseField
	private String address;
	/**
	 * Stored as a boxed Integer, so getFromWhere can return null for rows that never set it.
	 */
	@DatabaseField
	private Integer fromWhere;

	/**
	 * 
	 *** 资源的状态，应用于本地操作类型 2,4,1 4已发布，1是本地下载，2已删除，3代更新，本地变成服务器上的(本地需要修改的标识 )
	 */
	@DatabaseField
	private Integer status;

	/**
	 * 发布时间
	 */
	@DatabaseField
	private long publishTime;

	/**
	 * 发布者的名称
	 */
	private String authorUserName;

	/**
	 * 本地后台操作时间
	 */
	@DatabaseField
	private Long databaseTime;

	/**
	 * 资源的大小
	 */
	@DatabaseField
	private Long objectSize;

	/**
	 * 创建时间
	 */
	@DatabaseField
	private long createTime;
	/**
	 * 资源版本
	 */
	@DatabaseField
	private String resVersion;

	/**
	 * 文件MD5，用于校验完整性
	 */
	@DatabaseField
	private String md5;

	/**
	 * 6:原状态，2:AES加密
	 */
	@DatabaseField
	private Integer encryptType;

	/**
	 * Read by getAddress: when true and address is non-null, the stored address is returned
	 * unchanged instead of being prefixed with Constant.PkgUrl. It is not persisted; toMCResources
	 * in AddonItem and JsItem sets it.
	 */
	public boolean isLocal;
	
	public int payMoney;//该票平时价格
	public int vipPayMoney;//该票vip价格
	
	public String statusOpinion;
	public Integer verify;
	
	@DatabaseField
	private String sex;

	/**
	 * Kept boxed and not persisted; getModpkg turns an unset value into 0.
	 */
	private Integer modpkg;
	
	public boolean isReview;
	
	/**
	 * ext3 is not persisted. When baseTypeId is the Skin code, getSkinZipUrl reads it as the zip
	 * path.
	 */
	private String ext3;
	
	private String ext8;

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public Integer getFromWhere() {
		return fromWhere;
	}

	public void setFromWhere(Integer fromWhere) {
		this.fromWhere = fromWhere;
	}

	/**
	 * ext1 and ext2 are not persisted.
	 */
	private String ext1; // 地形 ：1：超平坦，2：默认，3：未知

	/**
	 * getSkinType reads this field as a skin kind ("4D", "3D" or "双层"), whatever its inline note
	 * says.
	 */
	private String ext2;// 关卡 ：1：vip 2：付费

	/**
	 * Not persisted. For skins it is returned by getSkinZipMd5, and checkMd5 uses it in place of
	 * md5 for ".zip" paths.
	 */
	private String ext4; // 3D皮肤压缩包的MD5

	public int getModpkg(){
		return modpkg == null ? 0 : modpkg;
	}

	public void setModpkg(int modpkg){
		this.modpkg = modpkg;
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

	/**
	 * No-argument constructor, which ORMLite uses to create objects for rows it reads.
	 */
	public McResources() {

	}

	public McResources(Long id) {
		this.id = id;
	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * A value that StringUtils.isNull reports as missing gives "". A value starting with "http" is
	 * returned as is. Anything else gets Constant.ImgUrl in front, so "a/b.png" becomes ImgUrl +
	 * "a/b.png".
	 */
	public String getCoverImage() {
		if (StringUtils.isNull(coverImage))
			return "";
		if (this.coverImage.startsWith("http"))
			return this.coverImage;
		return Constant.ImgUrl + this.coverImage;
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
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getBaseTypeId() {
		return this.baseTypeId;
	}

	public void setBaseTypeId(Integer baseTypeId) {
		this.baseTypeId = baseTypeId;
	}

	public Integer getTypeId() {
		return this.typeId;
	}

	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	public Long getObjectSize() {
		// An unset size reads as 0, so callers never get null.
		return objectSize == null ? 0 : objectSize;
	}

	public void setObjectSize(Long objectSize) {
		this.objectSize = objectSize;
	}

	public String getAddress() {
		// The address is returned unchanged only when it is non-null and either starts with "http"
		// or isLocal is true. Otherwise it becomes Constant.PkgUrl plus the address, with null
		// treated as empty, so a null address yields PkgUrl alone even for local items.
		return (this.address != null && (this.address.startsWith("http") || this.isLocal ))? this.address : Constant.PkgUrl
				+ (this.address == null ? "" : this.address);
	}

	/**
	 * Raw stored value, without the prefixing that getAddress does.
	 */
	public String getOriginalAddress() {
		return this.address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public long getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getPublishTime() {
		return this.publishTime;
	}

	public void setPublishTime(long publishTime) {
		this.publishTime = publishTime;
	}

	public Integer getStatus() {
		return this.status;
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

	/**
	 * 是否是个人作品
	 * 
	 * @return
	 */
	public boolean isPersonalWorks() {
		// Unboxes id, so id must be set first. An id of 10000000005 is at or above
		// PERSONAL_WORKS_ID_START and counts as personal work; 9999999999 does not.
		return this.id >= PERSONAL_WORKS_ID_START;
	}

	public Integer getEncryptType() {
		// A null encryptType reads as 0, while the setter accepts only a primitive int.
		return encryptType == null ? 0 : encryptType;
	}

	public void setEncryptType(int encryptType) {
		this.encryptType = encryptType;
	}

	/**
	 * 皮肤的类型
	 */
	private enum SkinType {
		/**
		 * Derived from ext2 by getSkinType and never stored.
		 */
		SkinZip(/*4D与3D皮肤 */), SkinDoubleLayers(/*双层皮肤*/), SkinSingleLayer(/*单层皮肤*/);
	}

	/**
	 * 是不是拓展包
	 * @return
	 */
	public boolean isExpandPackage() {
		return this.baseTypeId == McResourceBaseTypeEnums.ExpandPackage.getCode();
	}


	/**
	 * 4D与3D皮肤的下载地址
	 * @return
	 */
	public String getSkinZipUrl() {
		String zipUrl = null;
		if (this.baseTypeId == McResourceBaseTypeEnums.Skin.getCode()) {
			if (this.ext3 != null && !ext3.startsWith("http://") && !ext3.startsWith("https://")) {
				zipUrl = "http://pkg.downloads.example" + this.ext3;
			}else{
				zipUrl = ext3;
			}
		}

		return zipUrl;
	}

	/**
	 * 4D与3D皮肤的下载地址的MD5
	 * @return
	 */
	public String getSkinZipMd5() {
		// Gives ext4 only for skins and null for every other base type.
		String zipMd5 = null;
		if (this.baseTypeId == McResourceBaseTypeEnums.Skin.getCode()) {
			zipMd5 = this.ext4;
		}
		return zipMd5;
	}

	private SkinType getSkinType() {
		// Starts at single layer. An ext2 of "4D" or "3D", in any letter case, makes it a zip
		// skin, and "双层" makes it double layer. Null or any other text stays single layer.
		SkinType st = SkinType.SkinSingleLayer;
		if (this.ext2 != null
				&& (this.ext2.equalsIgnoreCase("4D") || this.ext2.equalsIgnoreCase("3D"))) {
			st = SkinType.SkinZip;
		} else if (this.ext2 != null && this.ext2.equalsIgnoreCase("双层")) {
			st = SkinType.SkinDoubleLayers;
		}
		return st;
	}

	public boolean isSingleLayerSkin() {

		return getSkinType() == SkinType.SkinSingleLayer;
	}

	public boolean isZipSkin() {
		return getSkinType() == SkinType.SkinZip;
	}


	/**
	 * Compares with md5 by default. For a skin whose ext4 is set, a path ending in ".zip" switches
	 * the comparison to ext4, and in that case path must be non-null. The match is a suffix test
	 * with endsWith, so the stored "ab12cd" matches a file hash of "12cd". The result is false if
	 * either hash is null.
	 */
	public boolean checkMd5(String path, String fileMd5) {

		String liveMd5 = this.md5;
		if (this.ext4 != null
				&& this.baseTypeId == McResourceBaseTypeEnums.Skin.getCode()) {
			if(path.endsWith(".zip")){
				liveMd5 = this.ext4;
			}
		}
		boolean isSameDb = fileMd5 != null
				&& liveMd5 != null && liveMd5.endsWith(fileMd5);
		return isSameDb;
	}

	public String getExt8() {
		return ext8;
	}

	public void setExt8(String ext8) {
		this.ext8 = ext8;
	}
}
