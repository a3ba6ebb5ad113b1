/*
 * Holds the detail record of a contributed package as a serializable bean, including its images,
 * definition and version lists and a submit count. Only getAddress changes what it returns, adding
 * Constant.PkgUrl to relative addresses; the cover image is returned exactly as stored. The images
 * list is reached through getDataItems and setDataItems rather than accessors named after its
 * field.
 */
package com.selbezo.model.entity;

import com.selbezo.model.Constant;

import java.io.Serializable;
import java.util.List;

public class DataResource implements Serializable {
	private static final long serialVersionUID = -2417601437452793433L;

	// 贡献包id
	private Integer id;
	// 地址
	private String address;
	// 名字
	private String title;
	private String briefDesc;
	// 对象大小
	private Long objectSize;
	// 资源类型typeId
	private Integer typeId;
	private Integer baseTypeId;
	// 对应mc资源类型
	private McType mcType;
	// 创建时间
	private long createTime;
	private long publishTime;
	// 审核状态
	private Integer verifyStatus;
	// 图文介绍
	private String description;
	private String verifyOpinion;
	// 封面
	private String coverImage;

	/**
	 * Read and written only through getDataItems and setDataItems.
	 */
	private List<DataImages> resourcesImages;
	/**
	 * Public lists of ModVersionDataItem with no accessors, assigned and read directly.
	 */
	public List<ModVersionDataItem> definitions;
	// 版本列表
	public List<ModVersionDataItem> versions;
	/**
	 * Public int, so it reads 0 until assigned.
	 */
	public int submitCount;

	/**
	 * An address starting with "http" is returned as is; otherwise Constant.PkgUrl is prepended,
	 * so "x.zip" becomes Constant.PkgUrl followed by "x.zip". Calling this before the address is
	 * set throws NullPointerException.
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
	 * No base URL is added here, so callers receive whatever relative or absolute value was
	 * stored.
	 */
	public String getCoverImage() {
		return coverImage;
	}

	public long getCreateTime() {
		return createTime;
	}

	public List<DataImages> getDataItems() {
		return resourcesImages;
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

	public String getTitle() {
		return title;
	}

	public Integer getTypeId() {
		return typeId;
	}

	public String getVerifyOpinion() {
		return verifyOpinion;
	}

	public Integer getVerifyStatus() {
		return verifyStatus;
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

	public void setDataItems(List<DataImages> resourcesImages) {
		this.resourcesImages = resourcesImages;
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

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	public void setVerifyOpinion(String verifyOpinion) {
		this.verifyOpinion = verifyOpinion;
	}

	public void setVerifyStatus(Integer verifyStatus) {
		this.verifyStatus = verifyStatus;
	}

}
