/*
 * Describes one image as a serializable bean, with three URL variants, size, dimensions, order,
 * owning object and status. The three URL getters share one rule: a value starting with "http" is
 * returned unchanged, and any other value gets Constant.ImgUrl prepended. Its times are stored as
 * strings, not numbers.
 */
package com.selbezo.model.entity;

import com.selbezo.model.Constant;

import java.io.Serializable;

public class McImage implements Serializable {
    private static final long serialVersionUID = 1430383082215L;

    private Integer imageId;

    private String imageUrl;

    private String smallImageUrl;

    private String bigImageUrl;

    private String title;

    private Long imageSize;

    private Integer height;

    private Integer width;

    private Integer orderNum;

    private Integer objectId;

    private Integer objectType;

    private Integer status;

    private String createTime;

    private String upStringTime;

    public McImage() {
        super();
    }

    /**
     * Sets only the id; every other field stays null, so each URL getter throws
     * NullPointerException until its own field is set.
     */
    public McImage(Integer imageId) {
        this.imageId = imageId;
    }

    /**
     * For example, "big/1.jpg" becomes Constant.ImgUrl followed by "big/1.jpg", while a value
     * starting with "http" is returned unchanged.
     */
    public String getBigImageUrl() {
        if(bigImageUrl.startsWith("http")){
            return bigImageUrl;
        }
        return Constant.ImgUrl + bigImageUrl;
    }

    public String getCreateTime() {
        return createTime;
    }

    public Integer getHeight() {
        return height;
    }

    public Integer getImageId() {
        return imageId;
    }

    public Long getImageSize() {
        return imageSize;
    }

    /**
     * Applies the same prefix rule to imageUrl; a null value throws NullPointerException.
     */
    public String getImageUrl() {
        if(imageUrl.startsWith("http")){
            return imageUrl;
        }
        return Constant.ImgUrl + imageUrl;
    }

    public Integer getObjectId() {
        return objectId;
    }

    public Integer getObjectType() {
        return objectType;
    }

    public Integer getOrderNum() {
        return orderNum;
    }

    /**
     * Applies the same prefix rule to smallImageUrl; a null value throws NullPointerException.
     */
    public String getSmallImageUrl() {
        if(smallImageUrl.startsWith("http")){
            return smallImageUrl;
        }
        return Constant.ImgUrl + smallImageUrl;
    }

    public Integer getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getUpStringTime() {
        return upStringTime;
    }

    public Integer getWidth() {
        return width;
    }

    public void setBigImageUrl(String bigImageUrl) {
        this.bigImageUrl = bigImageUrl;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public void setImageId(Integer imageId) {
        this.imageId = imageId;
    }

    public void setImageSize(Long imageSize) {
        this.imageSize = imageSize;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setObjectId(Integer objectId) {
        this.objectId = objectId;
    }

    public void setObjectType(Integer objectType) {
        this.objectType = objectType;
    }

    public void setOrderNum(Integer orderNum) {
        this.orderNum = orderNum;
    }

    public void setSmallImageUrl(String smallImageUrl) {
        this.smallImageUrl = smallImageUrl;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpStringTime(String upStringTime) {
        this.upStringTime = upStringTime;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

}
