/*
 * Image record for a resource, holding URLs, size, ids, a title and timestamps. The three URL
 * getters turn stored relative paths into full addresses by putting Constant.ImgUrl in front,
 * while the setters store the raw value, so a field and its getter can differ. The other accessors
 * read or write their field directly.
 */
package com.selbezo.model.entity;

import com.selbezo.model.Constant;

import java.io.Serializable;

public class ResourcesImages implements Serializable{
	private static final long serialVersionUID = -2191628910322091041L;
	private String bigImageUrl;
	private long createTime;
	private int height;
	private String imageUrl;
	private long resourcesId;
	private int resourcesImageId;
	private String smallImageUrl;
	private String title;
	private long updateTime;
	private int width;
	public String getBigImageUrl() {
		if(bigImageUrl!=null && bigImageUrl.startsWith("http"))
			return bigImageUrl;
		else
			return Constant.ImgUrl+bigImageUrl;
	}
	public long getCreateTime() {
		return createTime;
	}
	public int getHeight() {
		return height;
	}
	public String getImageUrl() {
		// Uses the same prefix rule as getBigImageUrl.
		if(imageUrl!=null && imageUrl.startsWith("http"))
			return imageUrl;
		else
			return Constant.ImgUrl+imageUrl;
	}
	public long getResourcesId() {
		return resourcesId;
	}
	public int getResourcesImageId() {
		return resourcesImageId;
	}
	public String getSmallImageUrl() {
		// Uses the same prefix rule as getBigImageUrl.
		if(smallImageUrl!=null && smallImageUrl.startsWith("http"))
			return smallImageUrl;
		else
			return Constant.ImgUrl+smallImageUrl;
	}
	public String getTitle() {
		return title;
	}
	public long getUpdateTime() {
		return updateTime;
	}
	public int getWidth() {
		return width;
	}
	public void setBigImageUrl(String bigImageUrl) {
		this.bigImageUrl = bigImageUrl;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public void setResourcesId(long resourcesId) {
		this.resourcesId = resourcesId;
	}
	public void setResourcesImageId(int resourcesImageId) {
		this.resourcesImageId = resourcesImageId;
	}
	public void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	

	
}
