/*
 * Detail view of a resource that adds display data to the fields inherited from McResources: a
 * download link, rating, uploader, images, statistics, video, attribute lists, labels, versions,
 * pricing and payment state. Some fields are public and others are private with accessors, so
 * callers reach them in two ways. panUrl is public and also has a getter and setter. Every
 * accessor only reads or writes its field, with no checks or copying.
 */
package com.selbezo.model.entity;

import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.persistence.McResources;

import java.io.Serializable;
import java.util.List;

public class ResourceDetailEntity extends McResources implements Serializable{
	/**
	 * Changing this value makes instances serialized earlier fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -7332102711551541835L;
	public String panUrl;
	/**
	 * Boxed, so it can be null when no count is present, unlike the primitive ratingScore, which
	 * defaults to 0.
	 */
	private Integer ratingCount;
	private float ratingScore;
	public UserInfo userSimple;
	private List<ResourcesImages> resourcesImages;
	private ResourceStatModel statDl,statStore;
	public ResourcesVideo resourcesVideos;
	public List<McResourceAttrsEntity> wanfas;
	public List<McResourceAttrsEntity> texingLabel;
	public Definitions markLabel;// 标签
	private List<McServerVersion> versions;
	private List<Definitions> definitions;
	public int discount;
	public Integer verifyStatus;//验证状态，商城资源有该字段
	public int payStatus;//3：已下单
	public int refCount;
    public String readwVideoUrl;

    public String getPanUrl() {
		return panUrl;
	}
	public void setPanUrl(String panUrl) {
		this.panUrl = panUrl;
	}
	public Integer getRatingCount() {
		return ratingCount;
	}
	public void setRatingCount(Integer ratingCount) {
		this.ratingCount = ratingCount;
	}
	public float getRatingScore() {
		return ratingScore;
	}
	public void setRatingScore(float ratingScore) {
		this.ratingScore = ratingScore;
	}
	public UserInfo getUserSimple() {
		return userSimple;
	}
	public void setUserSimple(UserInfo userSimple) {
		this.userSimple = userSimple;
	}

	
	public List<ResourcesImages> getResourcesImages() {
		return resourcesImages;
	}
	public void setResourcesImages(List<ResourcesImages> resourcesImages) {
		this.resourcesImages = resourcesImages;
	}
	public ResourceStatModel getStatDl() {
		return statDl;
	}
	public void setStatDl(ResourceStatModel statDl) {
		this.statDl = statDl;
	}
	public ResourceStatModel getStatStore() {
		return statStore;
	}
	public void setStatStore(ResourceStatModel statStore) {
		this.statStore = statStore;
	}
	public List<McServerVersion> getVersions() {
		return versions;
	}
	public void setVersions(List<McServerVersion> versions) {
		this.versions = versions;
	}
	public List<Definitions> getDefinitions() {
		return definitions;
	}
	public void setDefinitions(List<Definitions> definitions) {
		this.definitions = definitions;
	}
	

	
}
