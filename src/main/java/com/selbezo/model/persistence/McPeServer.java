/*
 * Describes one multiplayer server entry that ORMLite persists in the tb_mcpe_server table, keyed
 * by serverId. It holds the address and port, descriptive text, type ids, times and a contact
 * field. Fields without @DatabaseField, such as the version list, images, download statistics, ad
 * info, type object, live status and online flag, exist only in memory and are attached through
 * setters after loading. Nearly every member is a plain accessor; getCoverImage expands relative
 * image paths, and equals compares entries by serverId alone.
 */
package com.selbezo.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selbezo.model.Constant;
import com.selbezo.model.entity.AdInfo;
import com.selbezo.model.entity.McImage;
import com.selbezo.model.entity.McPeServerStatus;
import com.selbezo.model.entity.McServerVersion;
import com.selbezo.model.entity.McType;
import com.selbezo.model.entity.ResourceStatModel;

import java.io.Serializable;
import java.util.List;

/**
 * Mc联机实体类
 * <p/>
 */

@DatabaseTable(tableName = "tb_mcpe_server")
public class McPeServer implements Serializable {

    private static final long serialVersionUID = 111776200021728678L;

    /**
     * Primary key supplied by the caller rather than generated; equals compares entries only on
     * this value.
     */
    @DatabaseField(id = true)
    private Integer serverId;

    @DatabaseField
    private String serverAddress;

    /**
     * Boxed, so it can be null when a row has no port stored.
     */
    @DatabaseField
    private Integer serverPort;

    @DatabaseField
    private String serverName;

    @DatabaseField
    private String serverAuthor;

    /**
     * Raw status code stored with the row; the separate peServerStatus object is not derived from
     * it anywhere here.
     */
    @DatabaseField
    private Integer serverStatus;

    @DatabaseField
    private Integer baseTypeId;

    @DatabaseField
    private Integer typeId;

   
    @DatabaseField
    private String typeName;
    @DatabaseField
    private Integer maxPeopleNum;

  
    @DatabaseField
    private String serverIntroduce;

    /**
     * Stored as a boxed Integer, so it can be null on rows that never set it.
     */
    @DatabaseField
    private Integer validateType;

    @DatabaseField
    private String coverImage;

    /**
     * The three time fields are primitive longs and read as 0 when unset.
     */
    @DatabaseField
    private long createTime;

    @DatabaseField
    private long lastUpdateTime;

    @DatabaseField
    private String version;

    /**
     * Package-private yet persisted like the private fields, and reachable through its own getter
     * and setter.
     */
    @DatabaseField
    long publishTime;
    /**
     * Stored string contact field with plain accessors.
     */
    @DatabaseField
    private String qq;
    
    
    /**
     * Not persisted; null on rows read from the table until setVersions is called.
     */
    private List<McServerVersion> versions;

 
   

    /**
     * 推荐：1 推荐 * ，0，2 不推荐
     */
    private Integer recommend;

    /**
     * Public and not persisted, and set directly because it has no accessor.
     */
    public AdInfo ads;

    /**
     * Image list, statistics, type object, live status and online flag are in-memory only.
     */
    private List<McImage> images;
    /**
     * 资源优惠、下载统计
     */
    private ResourceStatModel statDl;
    
    private McType mcType;
    
    private McPeServerStatus peServerStatus;
    
    /**
     * A primitive int, so it reads as 0 until setIsOnline is called.
     */
    private int isOnline;
    
    public Integer getServerId() {
        return serverId;
    }

    public void setServerId(Integer serverId) {
        this.serverId = serverId;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public Integer getServerPort() {
        return serverPort;
    }

    public void setServerPort(Integer serverPort) {
        this.serverPort = serverPort;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerAuthor() {
        return serverAuthor;
    }

    public void setServerAuthor(String serverAuthor) {
        this.serverAuthor = serverAuthor;
    }

    public Integer getServerStatus() {
        return serverStatus;
    }

    public void setServerStatus(Integer serverStatus) {
        this.serverStatus = serverStatus;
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

    public Integer getMaxPeopleNum() {
        return maxPeopleNum;
    }

    public void setMaxPeopleNum(Integer maxPeopleNum) {
        this.maxPeopleNum = maxPeopleNum;
    }

    public String getServerIntroduce() {
        return serverIntroduce;
    }

    public void setServerIntroduce(String serverIntroduce) {
        this.serverIntroduce = serverIntroduce;
    }

    public Integer getValidateType() {
        return validateType;
    }

    public void setValidateType(Integer validateType) {
        this.validateType = validateType;
    }

    public String getCoverImage() {
    	// coverImage must be non-null, since startsWith is called on it directly. Unlike
    	// McResources there is no empty-string fallback. "http..." is returned unchanged, while
    	// "s/a.png" becomes Constant.ImgUrl + "s/a.png".
    	return coverImage.startsWith("http") ? coverImage : Constant.ImgUrl + coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }

    public Integer getRecommend() {
        return recommend;
    }

    public void setRecommend(Integer recommend) {
        this.recommend = recommend;
    }

    

    public List<McImage> getImages() {
        return images;
    }

    public void setImages(List<McImage> images) {
        this.images = images;
    }

    public ResourceStatModel getStatDl() {
        return statDl;
    }

    public void setStatDl(ResourceStatModel statDl) {
        this.statDl = statDl;
    }

	/**
	 * Static accessor that returns the serialization constant.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public McType getMcType() {
		return mcType;
	}
	
	 public String getTypeName() {
	        return typeName;
	    }
	    
	    public void setTypeName(String typeName) {
	        this.typeName = typeName;
	    }

	public void setMcType(McType mcType) {
		this.mcType = mcType;
	}
	
	public void setVersions(List<McServerVersion> versions){
		this.versions = versions;
	}
	
	public List<McServerVersion> getVersions(){
		return versions;
	}

	@Override
	public boolean equals(Object o) {
		// The argument must be a McPeServer, or the cast throws ClassCastException, and
		// this.serverId must be non-null. Two entries with the same serverId are equal even when
		// all their other fields differ, and a null serverId on the other side gives false.
		return this.serverId.equals(((McPeServer)o).getServerId());
	}

	public McPeServerStatus getPeServerStatus() {
		return peServerStatus;
	}

	public void setPeServerStatus(McPeServerStatus peServerStatus) {
		this.peServerStatus = peServerStatus;
	}

	public int getIsOnline() {
		return isOnline;
	}

	public void setIsOnline(int isOnline) {
		this.isOnline = isOnline;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}
}
