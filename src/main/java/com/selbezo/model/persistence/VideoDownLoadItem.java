/*
 * Keeps one video download as an ORMLite row, with getters and setters for its source, its local
 * file, and its progress and status.
 */
package com.selbezo.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A video download: its source (vid, url), the local file (address), progress in percent and
 * status.
 */
@DatabaseTable(tableName = "tb_video_download")
public class VideoDownLoadItem implements Serializable {
    /**
     * Generated on insert; null until the row is first stored.
     */
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField
    private String vid;
    @DatabaseField
    private String url;
    @DatabaseField
    private String name;
    @DatabaseField
    private String imageUrl;
    @DatabaseField
    private String address;
    /**
     * An Integer, so a row can hold null, and unboxing getProgress() into an int throws in that
     * case.
     */
    @DatabaseField
    private Integer progress;
    /**
     * A long, so values past Integer.MAX_VALUE fit.
     */
    @DatabaseField
    private long size;
    /**
     * A plain int with no codes defined in this class; it is 0 until a setter runs.
     */
    @DatabaseField
    private int status;
    /**
     * Unlike the other columns, it is public and has no accessors, so it is read and written
     * directly.
     */
    @DatabaseField
    public int definitionType;
    /**
     * Like updateTime, it has a setter but no getter, so neither time can be read back through
     * this class.
     */
    @DatabaseField
    private long createTime;
    @DatabaseField
    private long updateTime;

    public Integer getId() {
        return id;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
